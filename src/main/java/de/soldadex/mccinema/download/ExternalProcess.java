package de.soldadex.mccinema.download;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/** Runs a tool to completion with its stdout and stderr merged; a timeout kills it. */
public final class ExternalProcess {

    public record Result(boolean successful, String output, boolean timedOut) {}

    private ExternalProcess() {}

    public static Result run(List<String> command, Duration timeout) throws IOException {
        return run(command, timeout, Map.of(), null);
    }

    /** @param environment entries added to the inherited environment */
    public static Result run(List<String> command, Duration timeout, Map<String, String> environment) throws IOException {
        return run(command, timeout, environment, null);
    }

    /** @param lines receives each output line as it arrives (on a reader thread), or null */
    static Result run(List<String> command, Duration timeout, Map<String, String> environment,
                      Consumer<String> lines) throws IOException {
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
        if (environment != null) builder.environment().putAll(environment);
        Process process = builder.start();
        process.getOutputStream().close();
        StringBuilder output = new StringBuilder();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    synchronized (output) { output.append(line).append('\n'); }
                    if (lines != null) lines.accept(line);
                }
            } catch (IOException ignored) {
                // The stream closes when the process is killed.
            }
        }, "MCCinema process output");
        reader.setDaemon(true);
        reader.start();
        try {
            boolean finished = process.waitFor(timeout.toMillis(), TimeUnit.MILLISECONDS);
            if (!finished) kill(process);
            reader.join(5000);
            synchronized (output) {
                return new Result(finished && process.exitValue() == 0, output.toString(), !finished);
            }
        } catch (InterruptedException e) {
            kill(process);
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("Interrupted while running " + command.getFirst());
        }
    }

    private static void kill(Process process) {
        process.descendants().forEach(ProcessHandle::destroyForcibly);
        process.destroyForcibly();
        try {
            process.waitFor(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
