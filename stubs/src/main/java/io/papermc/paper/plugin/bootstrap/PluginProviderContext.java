// Stand-in for the Paper API (io.papermc.paper): not the real server; only what MCCinema calls.
package io.papermc.paper.plugin.bootstrap;

public interface PluginProviderContext {
    Logger getLogger();

    /** Stand-in for the SLF4J-style logger Paper hands to loaders: "{}" placeholders filled in order. */
    interface Logger {
        void warn(String message, Object... args);

        /**
         * Unlike SLF4J, a backslash before a placeholder does not escape it, and leftover
         * arguments are dropped, including a trailing Throwable that SLF4J would log with its
         * stack trace.
         */
        static String format(String message, Object... args) {
            StringBuilder out = new StringBuilder();
            int argument = 0;
            int from = 0;
            int at;
            while ((at = message.indexOf("{}", from)) >= 0) {
                out.append(message, from, at).append(argument < args.length ? String.valueOf(args[argument++]) : "{}");
                from = at + 2;
            }
            return out.append(message.substring(from)).toString();
        }
    }
}
