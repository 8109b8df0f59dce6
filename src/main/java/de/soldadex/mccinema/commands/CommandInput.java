/*
 * Prepends a subcommand to its values, so arguments("crop", "save") returns {"crop", "save"}.
 */
package de.soldadex.mccinema.commands;

final class CommandInput {

    private CommandInput() {
    }

    static String[] arguments(String subcommand, String... values) {
        String[] arguments = new String[values.length + 1];
        arguments[0] = subcommand;
        System.arraycopy(values, 0, arguments, 1, values.length);
        return arguments;
    }
}
