/*
 * Builds the Brigadier command tree for the mcc command on Paper and sends each parsed input path
 * to one MCCCommand object. create(name) makes that object once, then chains literal and argument
 * nodes whose executes lambdas read the parsed values back from the CommandContext and call the
 * matching MCCCommand method, passing along the alias and sub-literals the user typed. Branches
 * that hand a Player to MCCCommand first check that the executing entity is a Player and throw a
 * CommandSyntaxException otherwise, while the others pass the raw CommandSender, so any sender,
 * the console included, can reach them. register builds the tree under NAME and registers it, and
 * create() only builds it.
 */
package de.soldadex.mccinema.commands;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.tree.LiteralCommandNode;

import de.soldadex.mccinema.commands.arguments.AspectRatioArgument;
import de.soldadex.mccinema.commands.arguments.DownloadRequestArgument;
import de.soldadex.mccinema.commands.arguments.PlayRequestArgument;
import de.soldadex.mccinema.commands.arguments.ScreenArgument;
import de.soldadex.mccinema.commands.arguments.SeekTimeArgument;
import de.soldadex.mccinema.screen.AspectRatio;
import de.soldadex.mccinema.screen.Screen;

import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;

import java.util.List;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * Paper Brigadier command tree for {@link MCCCommand}.
 *
 * <p>Every branch delegates to the matching method of {@link MCCCommand}.
 * Branches that need a player throw a command syntax exception when the
 * executor is not a {@link Player}.</p>
 */
@NullMarked
public final class MCCCommandBrigadier {

    /** The primary literal name of the command. */
    public static final String NAME = "mcc";

    /** The description shown in the client's command list. */
    public static final @Nullable String DESCRIPTION = "Manage MCCinema screens and playback";

    /** Aliases for this command. */
    public static final List<String> ALIASES = List.of();

    /**
     * Build and register this command tree with the Brigadier command map.
     */
    public static void register(Commands commands) {
        // Builds a fresh tree under NAME through create() and registers it with Paper's Commands
        // registrar together with DESCRIPTION. Each call therefore creates a new MCCCommand object
        // that only the registered tree uses.
        commands.register(create(), DESCRIPTION);
    }

    /**
     * Build the full Brigadier command tree without registering it.
     */
    public static LiteralCommandNode<CommandSourceStack> create() {
        // Delegates to create(String) with NAME, so the root literal typed in chat is mcc unless a
        // caller builds the tree under another name through the overload below.
        return create(NAME);
    }

    /**
     * Builds the whole tree under the given root literal. The subtree is the same for every name,
     * so create("cinema") yields /cinema add, /cinema play and so on, all backed by the new
     * MCCCommand made on the next line.
     */
    public static LiteralCommandNode<CommandSourceStack> create(String name) {
        // One MCCCommand per built tree. Every lambda below captures this same object, so any
        // state it keeps is shared by all branches of this tree, but not with a tree returned by
        // another create call.
        MCCCommand instance = new MCCCommand();

        // Each then(...) attaches a child node to the root literal, and the final build() turns
        // the whole builder chain into the LiteralCommandNode that is returned.
        return Commands.literal(name)
            // root
            .executes(ctx -> {
                // Runs when the input is only the root literal, e.g. /mcc with nothing after it.
                // It passes the raw sender, so the console can reach root as well.
                instance.root(ctx.getSource().getSender());
                // Brigadier hands back the int returned by a command as its result. Every branch
                // in this tree returns 1 once the MCCCommand call has returned without throwing.
                return 1;
            })
            // help aliases
            .then(Commands.literal("?").executes(ctx -> {
                // Both ? and help lead to help. The second argument names the literal that was
                // typed, so /mcc ? passes "?".
                instance.help(ctx.getSource().getSender(), "?");
                return 1;
            }))
            .then(Commands.literal("help").executes(ctx -> {
                // Same target as the ? branch, with "help" as the alias. Neither help node has
                // children, so /mcc help add does not parse past help.
                instance.help(ctx.getSource().getSender(), "help");
                return 1;
            }))
            // add / create / new
            .then(Commands.literal("add")
                // add <name>
                .then(Commands.argument("name", StringArgumentType.word())
                    .executes(ctx -> {
                        // getExecutor is the entity the command runs as. It can differ from the
                        // sender under /execute as, and it is null when no entity is involved, as
                        // for the console. The Player check below tests this executor, not whoever
                        // typed the command.
                        Entity executor = ctx.getSource().getExecutor();
                        // The pattern match is false both for a null executor and for an entity
                        // that is not a player, so both fall through to the exception. On a match,
                        // player is bound for the call.
                        if (executor instanceof Player player) {
                            // Reached by /mcc add <name> with nothing after the name.
                            // StringArgumentType.word() takes one unquoted word made only of
                            // letters, digits and _ - . +, so in /mcc add main hall the name is
                            // main and hall goes to the next node. "add" is passed so create knows
                            // which alias was used.
                            instance.create(player, "add", StringArgumentType.getString(ctx, "name"));
                            // Returns 1 only after create has returned. An exception thrown inside
                            // create propagates out of the lambda instead.
                            return 1;
                        }
                        // create() on the exception type yields a CommandSyntaxException, which
                        // Brigadier's Command interface allows the lambda to throw, and the
                        // dispatcher reports its message to the sender. A new exception type is
                        // built on each failure, here and in every copy below.
                        throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                    })
                    // add <name> <aspect>
                    .then(Commands.argument("aspect", new AspectRatioArgument())
                        .executes(ctx -> {
                            // Same executor check as the bare-name branch. It is repeated because
                            // each executes lambda stands alone, and Brigadier runs only the
                            // lambda on the last node the input matched.
                            Entity executor = ctx.getSource().getExecutor();
                            if (executor instanceof Player player) {
                                // The aspect is whatever AspectRatioArgument produced for this
                                // node, read back with AspectRatio.class. getArgument throws
                                // IllegalArgumentException if the stored value is not of that
                                // class. Input that ends right after the aspect stops here and
                                // never reaches the size nodes.
                                instance.createWithAspect(player, "add", StringArgumentType.getString(ctx, "name"), ctx.getArgument("aspect", AspectRatio.class));
                                return 1;
                            }
                            throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                        })
                        // add <name> <aspect> <width> <height>
                        .then(Commands.argument("width", IntegerArgumentType.integer(1, 64))
                            .then(Commands.argument("height", IntegerArgumentType.integer(1, 32))
                                .executes(ctx -> {
                                    // Width and height exist only below an aspect node, so a size
                                    // cannot be given without an aspect. Brigadier rejects a width
                                    // outside 1..64 or a height outside 1..32 while parsing,
                                    // before this lambda ever runs.
                                    Entity executor = ctx.getSource().getExecutor();
                                    if (executor instanceof Player player) {
                                        // Example: /mcc add lobby <aspect> 48 27 calls
                                        // createWithSize with width 48 and height 27, both read as
                                        // int through IntegerArgumentType.getInteger. A width of
                                        // 65 or a height of 33 never gets here.
                                        instance.createWithSize(player, "add", StringArgumentType.getString(ctx, "name"), ctx.getArgument("aspect", AspectRatio.class), IntegerArgumentType.getInteger(ctx, "width"), IntegerArgumentType.getInteger(ctx, "height"));
                                        return 1;
                                    }
                                    // Reached only when the executor is not a Player. A console
                                    // sender typing a valid size still gets this error and no
                                    // screen is created.
                                    throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                                })
                            )
                        )
                    )
                    // add <name> 16:9 [<width> <height>]
                    .then(Commands.literal("16:9")
                        .executes(ctx -> {
                            // When the next word matches a literal child's text, Brigadier tries
                            // that literal before any argument sibling. Input 16:9 after the name
                            // therefore lands here rather than in the aspect argument branch
                            // above.
                            Entity executor = ctx.getSource().getExecutor();
                            if (executor instanceof Player player) {
                                // The ratio reaches createWithDisplayAspect as the plain string
                                // "16:9", not as an AspectRatio, so this path never goes through
                                // AspectRatioArgument.
                                instance.createWithDisplayAspect(player, "add", StringArgumentType.getString(ctx, "name"), "16:9");
                                return 1;
                            }
                            throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                        })
                        .then(Commands.argument("width", IntegerArgumentType.integer(1, 64))
                            .then(Commands.argument("height", IntegerArgumentType.integer(1, 32))
                                .executes(ctx -> {
                                    // A size below a literal ratio has the same 1..64 width and
                                    // 1..32 height bounds as a size below the aspect argument.
                                    Entity executor = ctx.getSource().getExecutor();
                                    if (executor instanceof Player player) {
                                        // Example: /mcc add lobby 16:9 64 36 reaches
                                        // createWithDisplayAspectAndSize(player, "add", "lobby",
                                        // "16:9", 64, 36). The ratio is the fixed text of the
                                        // parent literal and is not read from the context.
                                        instance.createWithDisplayAspectAndSize(player, "add", StringArgumentType.getString(ctx, "name"), "16:9", IntegerArgumentType.getInteger(ctx, "width"), IntegerArgumentType.getInteger(ctx, "height"));
                                        return 1;
                                    }
                                    // Same failure as for the bare 16:9 branch one level up.
                                    // Adding a size does not lift the Player requirement.
                                    throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                                })
                            )
                        )
                    )
                    // add <name> 4:3 [<width> <height>]
                    .then(Commands.literal("4:3")
                        .executes(ctx -> {
                            // Literal 4:3 branch. The executor test runs before anything else, so
                            // a console /mcc add lobby 4:3 fails without calling MCCCommand.
                            Entity executor = ctx.getSource().getExecutor();
                            if (executor instanceof Player player) {
                                // Passes "4:3" verbatim. Without a size, what size to use is left
                                // to createWithDisplayAspect.
                                instance.createWithDisplayAspect(player, "add", StringArgumentType.getString(ctx, "name"), "4:3");
                                return 1;
                            }
                            throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                        })
                        .then(Commands.argument("width", IntegerArgumentType.integer(1, 64))
                            .then(Commands.argument("height", IntegerArgumentType.integer(1, 32))
                                .executes(ctx -> {
                                    // Width is read before height here as well. The two integer
                                    // nodes are nested, so the height can only follow a width.
                                    Entity executor = ctx.getSource().getExecutor();
                                    if (executor instanceof Player player) {
                                        // Example: /mcc add stage 4:3 40 30 calls
                                        // createWithDisplayAspectAndSize with "stage", "4:3", 40
                                        // and 30, both inside their bounds.
                                        instance.createWithDisplayAspectAndSize(player, "add", StringArgumentType.getString(ctx, "name"), "4:3", IntegerArgumentType.getInteger(ctx, "width"), IntegerArgumentType.getInteger(ctx, "height"));
                                        return 1;
                                    }
                                    throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                                })
                            )
                        )
                    )
                    // add <name> 1:1 [<width> <height>]
                    .then(Commands.literal("1:1")
                        .executes(ctx -> {
                            // Literal 1:1 branch. It follows the same pattern as 16:9 and 4:3,
                            // with only the ratio string changed.
                            Entity executor = ctx.getSource().getExecutor();
                            if (executor instanceof Player player) {
                                // Example: /mcc add square 1:1 calls
                                // createWithDisplayAspect(player, "add", "square", "1:1").
                                instance.createWithDisplayAspect(player, "add", StringArgumentType.getString(ctx, "name"), "1:1");
                                return 1;
                            }
                            throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                        })
                        .then(Commands.argument("width", IntegerArgumentType.integer(1, 64))
                            .then(Commands.argument("height", IntegerArgumentType.integer(1, 32))
                                .executes(ctx -> {
                                    // Brigadier checks each bound on its own and never compares
                                    // width with height, so this branch accepts sizes that do not
                                    // match the ratio.
                                    Entity executor = ctx.getSource().getExecutor();
                                    if (executor instanceof Player player) {
                                        // Example: /mcc add square 1:1 64 10 parses, because 64 is
                                        // within 1..64 and 10 within 1..32, and reaches this call
                                        // with 64 and 10 even though they are not square.
                                        instance.createWithDisplayAspectAndSize(player, "add", StringArgumentType.getString(ctx, "name"), "1:1", IntegerArgumentType.getInteger(ctx, "width"), IntegerArgumentType.getInteger(ctx, "height"));
                                        return 1;
                                    }
                                    throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                                })
                            )
                        )
                    )
                    // add <name> 2:1 [<width> <height>]
                    .then(Commands.literal("2:1")
                        .executes(ctx -> {
                            // Literal 2:1 branch. The ratio literal sits beside the aspect
                            // argument under the name node, as the other three do.
                            Entity executor = ctx.getSource().getExecutor();
                            if (executor instanceof Player player) {
                                // Example: /mcc add wide 2:1 calls createWithDisplayAspect with
                                // the ratio string "2:1" and the alias "add".
                                instance.createWithDisplayAspect(player, "add", StringArgumentType.getString(ctx, "name"), "2:1");
                                return 1;
                            }
                            throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                        })
                        .then(Commands.argument("width", IntegerArgumentType.integer(1, 64))
                            .then(Commands.argument("height", IntegerArgumentType.integer(1, 32))
                                .executes(ctx -> {
                                    // The largest input this branch accepts is 64 by 32, the
                                    // maximum of both integer nodes.
                                    Entity executor = ctx.getSource().getExecutor();
                                    if (executor instanceof Player player) {
                                        // Example: /mcc add wide 2:1 64 32 passes 64 and 32. A
                                        // height of 32 is the highest allowed, so 2:1 with width
                                        // 64 is the largest exact 2:1 size that parses.
                                        instance.createWithDisplayAspectAndSize(player, "add", StringArgumentType.getString(ctx, "name"), "2:1", IntegerArgumentType.getInteger(ctx, "width"), IntegerArgumentType.getInteger(ctx, "height"));
                                        return 1;
                                    }
                                    // Last node of the add subtree. An error here, as everywhere,
                                    // leaves MCCCommand untouched.
                                    throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                                })
                            )
                        )
                    )
                )
            )
            .then(Commands.literal("create")
                .then(Commands.argument("name", StringArgumentType.word())
                    .executes(ctx -> {
                        // create duplicates the whole add subtree node for node. The only change
                        // is the alias string handed to MCCCommand, so the user's word stays
                        // visible to the handler.
                        Entity executor = ctx.getSource().getExecutor();
                        if (executor instanceof Player player) {
                            // Example: /mcc create lobby calls create(player, "create", "lobby").
                            // This is the same method /mcc add lobby reaches, with a different
                            // alias.
                            instance.create(player, "create", StringArgumentType.getString(ctx, "name"));
                            return 1;
                        }
                        // Console and other non-player executors fail here, just as they do under
                        // add.
                        throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                    })
                    .then(Commands.argument("aspect", new AspectRatioArgument())
                        .executes(ctx -> {
                            // Aspect argument under create, with its own AspectRatioArgument
                            // instance for this node.
                            Entity executor = ctx.getSource().getExecutor();
                            if (executor instanceof Player player) {
                                // Same as the add variant, with "create" as the alias. The aspect
                                // is read from the node named aspect in this branch.
                                instance.createWithAspect(player, "create", StringArgumentType.getString(ctx, "name"), ctx.getArgument("aspect", AspectRatio.class));
                                return 1;
                            }
                            throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                        })
                        .then(Commands.argument("width", IntegerArgumentType.integer(1, 64))
                            .then(Commands.argument("height", IntegerArgumentType.integer(1, 32))
                                .executes(ctx -> {
                                    // The size nodes are rebuilt here with the same bounds as
                                    // under add, 1..64 for width and 1..32 for height.
                                    Entity executor = ctx.getSource().getExecutor();
                                    if (executor instanceof Player player) {
                                        // Example: /mcc create lobby <aspect> 20 10 calls
                                        // createWithSize with width 20 and height 10. A width of 0
                                        // is rejected while parsing because the lower bound is 1.
                                        instance.createWithSize(player, "create", StringArgumentType.getString(ctx, "name"), ctx.getArgument("aspect", AspectRatio.class), IntegerArgumentType.getInteger(ctx, "width"), IntegerArgumentType.getInteger(ctx, "height"));
                                        return 1;
                                    }
                                    // A non-player executor fails even when every argument parsed.
                                    throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                                })
                            )
                        )
                    )
                    .then(Commands.literal("16:9")
                        .executes(ctx -> {
                            // 16:9 under create. The literal takes precedence over the aspect
                            // argument in the same way as under add.
                            Entity executor = ctx.getSource().getExecutor();
                            if (executor instanceof Player player) {
                                // Example: /mcc create hall 16:9 calls
                                // createWithDisplayAspect(player, "create", "hall", "16:9").
                                instance.createWithDisplayAspect(player, "create", StringArgumentType.getString(ctx, "name"), "16:9");
                                return 1;
                            }
                            throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                        })
                        .then(Commands.argument("width", IntegerArgumentType.integer(1, 64))
                            .then(Commands.argument("height", IntegerArgumentType.integer(1, 32))
                                .executes(ctx -> {
                                    // The size for a literal ratio under create has to be two
                                    // integers. Brigadier rejects a decimal such as 12.5 as the
                                    // width while parsing.
                                    Entity executor = ctx.getSource().getExecutor();
                                    if (executor instanceof Player player) {
                                        // Example: /mcc create hall 16:9 32 18 reaches this call
                                        // with 32 and 18.
                                        instance.createWithDisplayAspectAndSize(player, "create", StringArgumentType.getString(ctx, "name"), "16:9", IntegerArgumentType.getInteger(ctx, "width"), IntegerArgumentType.getInteger(ctx, "height"));
                                        return 1;
                                    }
                                    // Player is required as for every screen-creating branch. Only
                                    // the alias differs from the add copy.
                                    throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                                })
                            )
                        )
                    )
                    .then(Commands.literal("4:3")
                        .executes(ctx -> {
                            // 4:3 under create.
                            Entity executor = ctx.getSource().getExecutor();
                            if (executor instanceof Player player) {
                                // Example: /mcc create room 4:3 calls createWithDisplayAspect with
                                // "room" and "4:3".
                                instance.createWithDisplayAspect(player, "create", StringArgumentType.getString(ctx, "name"), "4:3");
                                return 1;
                            }
                            throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                        })
                        .then(Commands.argument("width", IntegerArgumentType.integer(1, 64))
                            .then(Commands.argument("height", IntegerArgumentType.integer(1, 32))
                                .executes(ctx -> {
                                    // Both integers are required together. /mcc create room 4:3 16
                                    // alone has no executes on the width node, so Brigadier
                                    // reports the command as incomplete.
                                    Entity executor = ctx.getSource().getExecutor();
                                    if (executor instanceof Player player) {
                                        // Example: /mcc create room 4:3 16 12 calls
                                        // createWithDisplayAspectAndSize with 16 and 12.
                                        instance.createWithDisplayAspectAndSize(player, "create", StringArgumentType.getString(ctx, "name"), "4:3", IntegerArgumentType.getInteger(ctx, "width"), IntegerArgumentType.getInteger(ctx, "height"));
                                        return 1;
                                    }
                                    throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                                })
                            )
                        )
                    )
                    .then(Commands.literal("1:1")
                        .executes(ctx -> {
                            // 1:1 under create.
                            Entity executor = ctx.getSource().getExecutor();
                            if (executor instanceof Player player) {
                                // Example: /mcc create box 1:1 passes the alias "create" and the
                                // ratio "1:1".
                                instance.createWithDisplayAspect(player, "create", StringArgumentType.getString(ctx, "name"), "1:1");
                                return 1;
                            }
                            throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                        })
                        .then(Commands.argument("width", IntegerArgumentType.integer(1, 64))
                            .then(Commands.argument("height", IntegerArgumentType.integer(1, 32))
                                .executes(ctx -> {
                                    // The smallest size accepted is 1 by 1, the lower bound of
                                    // both nodes.
                                    Entity executor = ctx.getSource().getExecutor();
                                    if (executor instanceof Player player) {
                                        // Example: /mcc create box 1:1 1 1 reaches this call with
                                        // width 1 and height 1.
                                        instance.createWithDisplayAspectAndSize(player, "create", StringArgumentType.getString(ctx, "name"), "1:1", IntegerArgumentType.getInteger(ctx, "width"), IntegerArgumentType.getInteger(ctx, "height"));
                                        return 1;
                                    }
                                    throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                                })
                            )
                        )
                    )
                    .then(Commands.literal("2:1")
                        .executes(ctx -> {
                            // 2:1 under create.
                            Entity executor = ctx.getSource().getExecutor();
                            if (executor instanceof Player player) {
                                // Example: /mcc create strip 2:1 calls
                                // createWithDisplayAspect(player, "create", "strip", "2:1").
                                instance.createWithDisplayAspect(player, "create", StringArgumentType.getString(ctx, "name"), "2:1");
                                return 1;
                            }
                            throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                        })
                        .then(Commands.argument("width", IntegerArgumentType.integer(1, 64))
                            .then(Commands.argument("height", IntegerArgumentType.integer(1, 32))
                                .executes(ctx -> {
                                    // Height over 32 fails while parsing, so /mcc create strip 2:1
                                    // 64 33 never reaches this lambda.
                                    Entity executor = ctx.getSource().getExecutor();
                                    if (executor instanceof Player player) {
                                        // Example: /mcc create strip 2:1 24 12 passes 24 and 12.
                                        instance.createWithDisplayAspectAndSize(player, "create", StringArgumentType.getString(ctx, "name"), "2:1", IntegerArgumentType.getInteger(ctx, "width"), IntegerArgumentType.getInteger(ctx, "height"));
                                        return 1;
                                    }
                                    // End of the create subtree, which mirrors the add subtree
                                    // above.
                                    throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                                })
                            )
                        )
                    )
                )
            )
            .then(Commands.literal("new")
                .then(Commands.argument("name", StringArgumentType.word())
                    .executes(ctx -> {
                        // new is the third alias for screen creation and has the same node layout
                        // as add and create.
                        Entity executor = ctx.getSource().getExecutor();
                        if (executor instanceof Player player) {
                            // Example: /mcc new lobby calls create(player, "new", "lobby").
                            instance.create(player, "new", StringArgumentType.getString(ctx, "name"));
                            return 1;
                        }
                        // The same Player requirement as the other two aliases. A console sender
                        // cannot create screens through any of them.
                        throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                    })
                    .then(Commands.argument("aspect", new AspectRatioArgument())
                        .executes(ctx -> {
                            // Aspect argument under new.
                            Entity executor = ctx.getSource().getExecutor();
                            if (executor instanceof Player player) {
                                // The alias "new" travels with the parsed AspectRatio into
                                // createWithAspect.
                                instance.createWithAspect(player, "new", StringArgumentType.getString(ctx, "name"), ctx.getArgument("aspect", AspectRatio.class));
                                return 1;
                            }
                            throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                        })
                        .then(Commands.argument("width", IntegerArgumentType.integer(1, 64))
                            .then(Commands.argument("height", IntegerArgumentType.integer(1, 32))
                                .executes(ctx -> {
                                    // Size below the aspect argument under new, with the usual
                                    // 1..64 and 1..32 bounds.
                                    Entity executor = ctx.getSource().getExecutor();
                                    if (executor instanceof Player player) {
                                        // Example: /mcc new lobby <aspect> 10 5 calls
                                        // createWithSize with width 10 and height 5.
                                        instance.createWithSize(player, "new", StringArgumentType.getString(ctx, "name"), ctx.getArgument("aspect", AspectRatio.class), IntegerArgumentType.getInteger(ctx, "width"), IntegerArgumentType.getInteger(ctx, "height"));
                                        return 1;
                                    }
                                    // This throw is the only result for a non-player executor on
                                    // this path.
                                    throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                                })
                            )
                        )
                    )
                    .then(Commands.literal("16:9")
                        .executes(ctx -> {
                            // 16:9 under new. Literal precedence sends this word here rather than
                            // to the aspect argument.
                            Entity executor = ctx.getSource().getExecutor();
                            if (executor instanceof Player player) {
                                // Example: /mcc new cinema 16:9 passes "new", "cinema" and "16:9".
                                instance.createWithDisplayAspect(player, "new", StringArgumentType.getString(ctx, "name"), "16:9");
                                return 1;
                            }
                            throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                        })
                        .then(Commands.argument("width", IntegerArgumentType.integer(1, 64))
                            .then(Commands.argument("height", IntegerArgumentType.integer(1, 32))
                                .executes(ctx -> {
                                    // Width then height, nested the same way as in the other ratio
                                    // branches.
                                    Entity executor = ctx.getSource().getExecutor();
                                    if (executor instanceof Player player) {
                                        // Example: /mcc new cinema 16:9 48 27 calls
                                        // createWithDisplayAspectAndSize with 48 and 27.
                                        instance.createWithDisplayAspectAndSize(player, "new", StringArgumentType.getString(ctx, "name"), "16:9", IntegerArgumentType.getInteger(ctx, "width"), IntegerArgumentType.getInteger(ctx, "height"));
                                        return 1;
                                    }
                                    throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                                })
                            )
                        )
                    )
                    .then(Commands.literal("4:3")
                        .executes(ctx -> {
                            // 4:3 under new.
                            Entity executor = ctx.getSource().getExecutor();
                            if (executor instanceof Player player) {
                                // Example: /mcc new room 4:3 passes the ratio as the fixed string
                                // "4:3".
                                instance.createWithDisplayAspect(player, "new", StringArgumentType.getString(ctx, "name"), "4:3");
                                return 1;
                            }
                            throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                        })
                        .then(Commands.argument("width", IntegerArgumentType.integer(1, 64))
                            .then(Commands.argument("height", IntegerArgumentType.integer(1, 32))
                                .executes(ctx -> {
                                    // The width node accepts up to 64, so a 4:3 size such as 64 48
                                    // is refused at the height of 48, which exceeds 32.
                                    Entity executor = ctx.getSource().getExecutor();
                                    if (executor instanceof Player player) {
                                        // Example: /mcc new room 4:3 32 24 reaches this call with
                                        // 32 and 24.
                                        instance.createWithDisplayAspectAndSize(player, "new", StringArgumentType.getString(ctx, "name"), "4:3", IntegerArgumentType.getInteger(ctx, "width"), IntegerArgumentType.getInteger(ctx, "height"));
                                        return 1;
                                    }
                                    throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                                })
                            )
                        )
                    )
                    .then(Commands.literal("1:1")
                        .executes(ctx -> {
                            // 1:1 under new.
                            Entity executor = ctx.getSource().getExecutor();
                            if (executor instanceof Player player) {
                                // Example: /mcc new box 1:1 calls createWithDisplayAspect(player,
                                // "new", "box", "1:1").
                                instance.createWithDisplayAspect(player, "new", StringArgumentType.getString(ctx, "name"), "1:1");
                                return 1;
                            }
                            throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                        })
                        .then(Commands.argument("width", IntegerArgumentType.integer(1, 64))
                            .then(Commands.argument("height", IntegerArgumentType.integer(1, 32))
                                .executes(ctx -> {
                                    // The bounds are checked separately, so a width of 40 with a
                                    // height of 32 parses under 1:1.
                                    Entity executor = ctx.getSource().getExecutor();
                                    if (executor instanceof Player player) {
                                        // Example: /mcc new box 1:1 16 16 passes 16 and 16.
                                        instance.createWithDisplayAspectAndSize(player, "new", StringArgumentType.getString(ctx, "name"), "1:1", IntegerArgumentType.getInteger(ctx, "width"), IntegerArgumentType.getInteger(ctx, "height"));
                                        return 1;
                                    }
                                    throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                                })
                            )
                        )
                    )
                    .then(Commands.literal("2:1")
                        .executes(ctx -> {
                            // 2:1 under new, the last ratio literal in the creation subtrees.
                            Entity executor = ctx.getSource().getExecutor();
                            if (executor instanceof Player player) {
                                // Example: /mcc new strip 2:1 passes the ratio "2:1" with the
                                // alias "new".
                                instance.createWithDisplayAspect(player, "new", StringArgumentType.getString(ctx, "name"), "2:1");
                                return 1;
                            }
                            throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                        })
                        .then(Commands.argument("width", IntegerArgumentType.integer(1, 64))
                            .then(Commands.argument("height", IntegerArgumentType.integer(1, 32))
                                .executes(ctx -> {
                                    // The last size node of the three creation subtrees.
                                    Entity executor = ctx.getSource().getExecutor();
                                    if (executor instanceof Player player) {
                                        // Example: /mcc new strip 2:1 8 4 reaches this call with
                                        // width 8 and height 4.
                                        instance.createWithDisplayAspectAndSize(player, "new", StringArgumentType.getString(ctx, "name"), "2:1", IntegerArgumentType.getInteger(ctx, "width"), IntegerArgumentType.getInteger(ctx, "height"));
                                        return 1;
                                    }
                                    // End of the new subtree. After this, the branches mostly pass
                                    // the sender instead of a Player.
                                    throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                                })
                            )
                        )
                    )
                )
            )
            // delete / rm / remove
            .then(Commands.literal("delete")
                .then(Commands.argument("screen", new ScreenArgument())
                    .executes(ctx -> {
                        // delete passes getSender, not the executor, so the console can delete
                        // screens. The Screen is whatever ScreenArgument produced for the input,
                        // read back with Screen.class. Example: /mcc delete lobby calls
                        // delete(sender, "delete", <screen parsed from lobby>).
                        instance.delete(ctx.getSource().getSender(), "delete", ctx.getArgument("screen", Screen.class));
                        return 1;
                    })
                )
            )
            .then(Commands.literal("rm")
                .then(Commands.argument("screen", new ScreenArgument())
                    .executes(ctx -> {
                        // rm differs from delete only in the alias passed through.
                        instance.delete(ctx.getSource().getSender(), "rm", ctx.getArgument("screen", Screen.class));
                        return 1;
                    })
                )
            )
            .then(Commands.literal("remove")
                .then(Commands.argument("screen", new ScreenArgument())
                    .executes(ctx -> {
                        // remove is the third deletion alias. Each of the three builds its own
                        // ScreenArgument node.
                        instance.delete(ctx.getSource().getSender(), "remove", ctx.getArgument("screen", Screen.class));
                        return 1;
                    })
                )
            )
            // list aliases
            .then(Commands.literal("screens")
                .executes(ctx -> {
                    // /mcc screens alone calls list with the alias "screens". Its files and videos
                    // children go to listVideos instead of list.
                    instance.list(ctx.getSource().getSender(), "screens");
                    return 1;
                })
                .then(Commands.literal("files")
                    .executes(ctx -> {
                        // Two labels are passed, the root literal and then the child literal, so
                        // /mcc screens files gives ("screens", "files").
                        instance.listVideos(ctx.getSource().getSender(), "screens", "files");
                        return 1;
                    })
                )
                .then(Commands.literal("videos")
                    .executes(ctx -> {
                        // videos is a second name for the same listVideos call. Example: /mcc
                        // screens videos passes ("screens", "videos").
                        instance.listVideos(ctx.getSource().getSender(), "screens", "videos");
                        return 1;
                    })
                )
            )
            .then(Commands.literal("list")
                .executes(ctx -> {
                    // /mcc list with no child reaches plain list, just as /mcc screens does.
                    instance.list(ctx.getSource().getSender(), "list");
                    return 1;
                })
                .then(Commands.literal("screens")
                    .executes(ctx -> {
                        // list screens reaches listScreensExplicit, a separate method from plain
                        // list, with both the parent and child literals passed.
                        instance.listScreensExplicit(ctx.getSource().getSender(), "list", "screens");
                        return 1;
                    })
                )
                .then(Commands.literal("files")
                    .executes(ctx -> {
                        // Example: /mcc list files calls listVideos(sender, "list", "files").
                        instance.listVideos(ctx.getSource().getSender(), "list", "files");
                        return 1;
                    })
                )
                .then(Commands.literal("videos")
                    .executes(ctx -> {
                        // Example: /mcc list videos calls listVideos(sender, "list", "videos").
                        instance.listVideos(ctx.getSource().getSender(), "list", "videos");
                        return 1;
                    })
                )
            )
            .then(Commands.literal("ls")
                .executes(ctx -> {
                    // ls has the same children as list. Only the first label changes.
                    instance.list(ctx.getSource().getSender(), "ls");
                    return 1;
                })
                .then(Commands.literal("screens")
                    .executes(ctx -> {
                        // Example: /mcc ls screens calls listScreensExplicit(sender, "ls",
                        // "screens").
                        instance.listScreensExplicit(ctx.getSource().getSender(), "ls", "screens");
                        return 1;
                    })
                )
                .then(Commands.literal("files")
                    .executes(ctx -> {
                        // Example: /mcc ls files calls listVideos with ("ls", "files").
                        instance.listVideos(ctx.getSource().getSender(), "ls", "files");
                        return 1;
                    })
                )
                .then(Commands.literal("videos")
                    .executes(ctx -> {
                        // Example: /mcc ls videos calls listVideos with ("ls", "videos"). None of
                        // the listing branches check for a Player.
                        instance.listVideos(ctx.getSource().getSender(), "ls", "videos");
                        return 1;
                    })
                )
            )
            // info aliases
            .then(Commands.literal("status")
                .then(Commands.argument("screen", new ScreenArgument())
                    .executes(ctx -> {
                        // status, stats and info all call info with the parsed Screen and the
                        // alias typed. A screen argument is required, because the status node
                        // itself has no executes.
                        instance.info(ctx.getSource().getSender(), "status", ctx.getArgument("screen", Screen.class));
                        return 1;
                    })
                )
            )
            .then(Commands.literal("stats")
                .then(Commands.argument("screen", new ScreenArgument())
                    .executes(ctx -> {
                        // Example: /mcc stats lobby calls info(sender, "stats", <screen parsed
                        // from lobby>).
                        instance.info(ctx.getSource().getSender(), "stats", ctx.getArgument("screen", Screen.class));
                        return 1;
                    })
                )
            )
            .then(Commands.literal("info")
                .then(Commands.argument("screen", new ScreenArgument())
                    .executes(ctx -> {
                        // info is the third alias. Like the other two, it accepts any sender.
                        instance.info(ctx.getSource().getSender(), "info", ctx.getArgument("screen", Screen.class));
                        return 1;
                    })
                )
            )
            // play aliases: start, play
            .then(Commands.literal("start")
                .then(Commands.argument("screen", new ScreenArgument())
                    .then(Commands.argument("request", new PlayRequestArgument())
                        .executes(ctx -> {
                            // start needs both a screen and a request. The screen node has no
                            // executes, so /mcc start lobby with no request is reported as
                            // incomplete. The request is whatever PlayRequestArgument produced,
                            // read back with PlayRequest.class.
                            instance.play(ctx.getSource().getSender(), "start", ctx.getArgument("screen", Screen.class), ctx.getArgument("request", PlayRequest.class));
                            return 1;
                        })
                    )
                )
            )
            .then(Commands.literal("play")
                .then(Commands.argument("screen", new ScreenArgument())
                    .then(Commands.argument("request", new PlayRequestArgument())
                        .executes(ctx -> {
                            // play is an alias of start with its own argument instances. Any
                            // sender, including the console, can reach it.
                            instance.play(ctx.getSource().getSender(), "play", ctx.getArgument("screen", Screen.class), ctx.getArgument("request", PlayRequest.class));
                            return 1;
                        })
                    )
                )
            )
            // pause
            .then(Commands.literal("pause")
                .then(Commands.argument("screen", new ScreenArgument())
                    .executes(ctx -> {
                        // pause takes only the screen. Example: /mcc pause lobby calls
                        // pause(sender, "pause", <screen parsed from lobby>).
                        instance.pause(ctx.getSource().getSender(), "pause", ctx.getArgument("screen", Screen.class));
                        return 1;
                    })
                )
            )
            // resume / unpause
            .then(Commands.literal("unpause")
                .then(Commands.argument("screen", new ScreenArgument())
                    .executes(ctx -> {
                        // unpause and resume both call resume. The alias tells the two apart.
                        instance.resume(ctx.getSource().getSender(), "unpause", ctx.getArgument("screen", Screen.class));
                        return 1;
                    })
                )
            )
            .then(Commands.literal("resume")
                .then(Commands.argument("screen", new ScreenArgument())
                    .executes(ctx -> {
                        // Example: /mcc resume lobby passes the alias "resume".
                        instance.resume(ctx.getSource().getSender(), "resume", ctx.getArgument("screen", Screen.class));
                        return 1;
                    })
                )
            )
            // stop
            .then(Commands.literal("stop")
                .then(Commands.argument("screen", new ScreenArgument())
                    .executes(ctx -> {
                        // stop takes only the screen and, like pause and resume, uses the sender
                        // without a Player check.
                        instance.stop(ctx.getSource().getSender(), "stop", ctx.getArgument("screen", Screen.class));
                        return 1;
                    })
                )
            )
            // seek / jump / goto
            .then(Commands.literal("goto")
                .then(Commands.argument("screen", new ScreenArgument())
                    .then(Commands.argument("time", new SeekTimeArgument())
                        .executes(ctx -> {
                            // The time is whatever SeekTimeArgument produced, read back as a Long.
                            // Example: /mcc goto lobby <time> calls seek(sender, "goto", screen,
                            // time), and stopping after the screen is incomplete.
                            instance.seek(ctx.getSource().getSender(), "goto", ctx.getArgument("screen", Screen.class), ctx.getArgument("time", Long.class));
                            return 1;
                        })
                    )
                )
            )
            .then(Commands.literal("seek")
                .then(Commands.argument("screen", new ScreenArgument())
                    .then(Commands.argument("time", new SeekTimeArgument())
                        .executes(ctx -> {
                            // seek is the second alias for the same call, with its own
                            // SeekTimeArgument node.
                            instance.seek(ctx.getSource().getSender(), "seek", ctx.getArgument("screen", Screen.class), ctx.getArgument("time", Long.class));
                            return 1;
                        })
                    )
                )
            )
            .then(Commands.literal("jump")
                .then(Commands.argument("screen", new ScreenArgument())
                    .then(Commands.argument("time", new SeekTimeArgument())
                        .executes(ctx -> {
                            // jump is the third seek alias. All three accept any sender.
                            instance.seek(ctx.getSource().getSender(), "jump", ctx.getArgument("screen", Screen.class), ctx.getArgument("time", Long.class));
                            return 1;
                        })
                    )
                )
            )
            // submenu: zoom / crop / viewport
            .then(Commands.literal("zoom")
                .then(Commands.argument("screen", new ScreenArgument())
                    .executes(ctx -> {
                        // zoom <screen> needs a Player executor, because crop receives the player
                        // instead of the sender.
                        Entity executor = ctx.getSource().getExecutor();
                        if (executor instanceof Player player) {
                            // Example: /mcc zoom lobby calls crop(player, "zoom", <screen parsed
                            // from lobby>).
                            instance.crop(player, "zoom", ctx.getArgument("screen", Screen.class));
                            return 1;
                        }
                        // For the console, or under /execute as a non-player entity, zoom fails
                        // here.
                        throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                    })
                )
                .then(Commands.literal("save")
                    .executes(ctx -> {
                        // save, reset and cancel are literals beside the screen argument, not
                        // below it, so they take no screen. Because a matching literal is tried
                        // first, /mcc zoom save reaches this branch even if a screen named save
                        // exists.
                        Entity executor = ctx.getSource().getExecutor();
                        if (executor instanceof Player player) {
                            // cropSave gets only the player and the two labels. No Screen is read
                            // from the context on this path.
                            instance.cropSave(player, "zoom", "save");
                            return 1;
                        }
                        throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                    })
                )
                .then(Commands.literal("reset")
                    .executes(ctx -> {
                        // reset is the second of the three fixed words under zoom.
                        Entity executor = ctx.getSource().getExecutor();
                        if (executor instanceof Player player) {
                            // Example: /mcc zoom reset calls cropReset(player, "zoom", "reset").
                            instance.cropReset(player, "zoom", "reset");
                            return 1;
                        }
                        throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                    })
                )
                .then(Commands.literal("cancel")
                    .executes(ctx -> {
                        // cancel is the last fixed word under zoom and also requires a Player.
                        Entity executor = ctx.getSource().getExecutor();
                        if (executor instanceof Player player) {
                            // Example: /mcc zoom cancel calls cropCancel(player, "zoom",
                            // "cancel").
                            instance.cropCancel(player, "zoom", "cancel");
                            return 1;
                        }
                        throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                    })
                )
            )
            .then(Commands.literal("crop")
                .then(Commands.argument("screen", new ScreenArgument())
                    .executes(ctx -> {
                        // crop repeats the zoom subtree under another literal and passes "crop" as
                        // the label.
                        Entity executor = ctx.getSource().getExecutor();
                        if (executor instanceof Player player) {
                            // Example: /mcc crop lobby calls crop(player, "crop", <screen parsed
                            // from lobby>).
                            instance.crop(player, "crop", ctx.getArgument("screen", Screen.class));
                            return 1;
                        }
                        throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                    })
                )
                .then(Commands.literal("save")
                    .executes(ctx -> {
                        // save under crop, which sits beside the screen argument just as under
                        // zoom.
                        Entity executor = ctx.getSource().getExecutor();
                        if (executor instanceof Player player) {
                            // Example: /mcc crop save calls cropSave(player, "crop", "save").
                            instance.cropSave(player, "crop", "save");
                            return 1;
                        }
                        throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                    })
                )
                .then(Commands.literal("reset")
                    .executes(ctx -> {
                        // reset under crop.
                        Entity executor = ctx.getSource().getExecutor();
                        if (executor instanceof Player player) {
                            // Example: /mcc crop reset passes ("crop", "reset").
                            instance.cropReset(player, "crop", "reset");
                            return 1;
                        }
                        throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                    })
                )
                .then(Commands.literal("cancel")
                    .executes(ctx -> {
                        // cancel under crop.
                        Entity executor = ctx.getSource().getExecutor();
                        if (executor instanceof Player player) {
                            // Example: /mcc crop cancel calls cropCancel with ("crop", "cancel").
                            instance.cropCancel(player, "crop", "cancel");
                            return 1;
                        }
                        throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                    })
                )
            )
            .then(Commands.literal("viewport")
                .then(Commands.argument("screen", new ScreenArgument())
                    .executes(ctx -> {
                        // viewport is the third name for the crop subtree.
                        Entity executor = ctx.getSource().getExecutor();
                        if (executor instanceof Player player) {
                            // Example: /mcc viewport lobby calls crop(player, "viewport", <screen
                            // parsed from lobby>).
                            instance.crop(player, "viewport", ctx.getArgument("screen", Screen.class));
                            return 1;
                        }
                        throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                    })
                )
                .then(Commands.literal("save")
                    .executes(ctx -> {
                        // save under viewport.
                        Entity executor = ctx.getSource().getExecutor();
                        if (executor instanceof Player player) {
                            // Example: /mcc viewport save passes ("viewport", "save") to cropSave.
                            instance.cropSave(player, "viewport", "save");
                            return 1;
                        }
                        throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                    })
                )
                .then(Commands.literal("reset")
                    .executes(ctx -> {
                        // reset under viewport.
                        Entity executor = ctx.getSource().getExecutor();
                        if (executor instanceof Player player) {
                            // Example: /mcc viewport reset calls cropReset(player, "viewport",
                            // "reset").
                            instance.cropReset(player, "viewport", "reset");
                            return 1;
                        }
                        throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                    })
                )
                .then(Commands.literal("cancel")
                    .executes(ctx -> {
                        // cancel under viewport, the last node of the crop aliases.
                        Entity executor = ctx.getSource().getExecutor();
                        if (executor instanceof Player player) {
                            // Example: /mcc viewport cancel calls cropCancel with ("viewport",
                            // "cancel").
                            instance.cropCancel(player, "viewport", "cancel");
                            return 1;
                        }
                        throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                    })
                )
            )
            // submenu: subtitle
            .then(Commands.literal("subtitle")
                .then(Commands.argument("screen", new ScreenArgument())
                    .executes(ctx -> {
                        // subtitle <screen> alone calls subtitle with a Player, and the on, off
                        // and select branches below also require one.
                        Entity executor = ctx.getSource().getExecutor();
                        if (executor instanceof Player player) {
                            // Example: /mcc subtitle lobby calls subtitle(player, "subtitle",
                            // <screen parsed from lobby>).
                            instance.subtitle(player, "subtitle", ctx.getArgument("screen", Screen.class));
                            return 1;
                        }
                        throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                    })
                    .then(Commands.literal("off")
                        .executes(ctx -> {
                            // off and on sit below the screen, so the Screen is still in the
                            // context and is read again here.
                            Entity executor = ctx.getSource().getExecutor();
                            if (executor instanceof Player player) {
                                // Example: /mcc subtitle lobby off calls subtitleToggle(player,
                                // "subtitle", screen, "off").
                                instance.subtitleToggle(player, "subtitle", ctx.getArgument("screen", Screen.class), "off");
                                return 1;
                            }
                            throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                        })
                    )
                    .then(Commands.literal("on")
                        .executes(ctx -> {
                            // on is the counterpart of off and needs a Player executor in the same
                            // way.
                            Entity executor = ctx.getSource().getExecutor();
                            if (executor instanceof Player player) {
                                // Example: /mcc subtitle lobby on passes "on" as the last
                                // argument.
                                instance.subtitleToggle(player, "subtitle", ctx.getArgument("screen", Screen.class), "on");
                                return 1;
                            }
                            throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                        })
                    )
                    .then(Commands.literal("select")
                        .then(Commands.argument("track", StringArgumentType.greedyString())
                            .executes(ctx -> {
                                // The track is a greedy string, so it takes the rest of the line,
                                // spaces included. That is why it is a leaf with no children.
                                Entity executor = ctx.getSource().getExecutor();
                                if (executor instanceof Player player) {
                                    // Example: /mcc subtitle lobby select English SDH passes the
                                    // track "English SDH" whole to subtitleSelect, together with
                                    // the labels "subtitle" and "select".
                                    instance.subtitleSelect(player, "subtitle", ctx.getArgument("screen", Screen.class), "select", StringArgumentType.getString(ctx, "track"));
                                    return 1;
                                }
                                throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                            })
                        )
                    )
                    .then(Commands.literal("global")
                        .then(Commands.literal("off")
                            .executes(ctx -> {
                                // The global branches use getSender with no Player check, unlike
                                // off, on and select one level up, so the console can reach them.
                                // Example: /mcc subtitle lobby global off passes ("subtitle",
                                // screen, "global", "off").
                                instance.subtitleGlobalToggle(ctx.getSource().getSender(), "subtitle", ctx.getArgument("screen", Screen.class), "global", "off");
                                return 1;
                            })
                        )
                        .then(Commands.literal("on")
                            .executes(ctx -> {
                                // Example: /mcc subtitle lobby global on calls
                                // subtitleGlobalToggle with "global" and "on".
                                instance.subtitleGlobalToggle(ctx.getSource().getSender(), "subtitle", ctx.getArgument("screen", Screen.class), "global", "on");
                                return 1;
                            })
                        )
                        .then(Commands.literal("select")
                            .then(Commands.argument("track", StringArgumentType.greedyString())
                                .executes(ctx -> {
                                    // Greedy here as well. Example: /mcc subtitle lobby global
                                    // select track 2 passes the track "track 2" to
                                    // subtitleGlobalSelect with all three labels.
                                    instance.subtitleGlobalSelect(ctx.getSource().getSender(), "subtitle", ctx.getArgument("screen", Screen.class), "global", "select", StringArgumentType.getString(ctx, "track"));
                                    return 1;
                                })
                            )
                        )
                    )
                )
            )
            // dl / download
            .then(Commands.literal("dl")
                .then(Commands.argument("request", new DownloadRequestArgument())
                    .executes(ctx -> {
                        // dl takes a single request argument and no screen. The value is whatever
                        // DownloadRequestArgument produced, read back with DownloadRequest.class,
                        // and the sender is passed with no Player check.
                        instance.download(ctx.getSource().getSender(), "dl", ctx.getArgument("request", DownloadRequest.class));
                        return 1;
                    })
                )
            )
            .then(Commands.literal("download")
                .then(Commands.argument("request", new DownloadRequestArgument())
                    .executes(ctx -> {
                        // download is the long alias. Example: /mcc download <request> calls
                        // download(sender, "download", request).
                        instance.download(ctx.getSource().getSender(), "download", ctx.getArgument("request", DownloadRequest.class));
                        return 1;
                    })
                )
            )
            // media aliases: media, toolchain, resolver
            .then(Commands.literal("toolchain")
                .executes(ctx -> {
                    // toolchain, resolver and media all reach media, or mediaRetry through a retry
                    // child. Example: /mcc toolchain calls media(sender, "toolchain").
                    instance.media(ctx.getSource().getSender(), "toolchain");
                    return 1;
                })
                .then(Commands.literal("retry")
                    .executes(ctx -> {
                        // Example: /mcc toolchain retry calls mediaRetry(sender, "toolchain",
                        // "retry").
                        instance.mediaRetry(ctx.getSource().getSender(), "toolchain", "retry");
                        return 1;
                    })
                )
            )
            .then(Commands.literal("resolver")
                .executes(ctx -> {
                    // resolver is the second media alias and also accepts any sender.
                    instance.media(ctx.getSource().getSender(), "resolver");
                    return 1;
                })
                .then(Commands.literal("retry")
                    .executes(ctx -> {
                        // Example: /mcc resolver retry passes ("resolver", "retry").
                        instance.mediaRetry(ctx.getSource().getSender(), "resolver", "retry");
                        return 1;
                    })
                )
            )
            .then(Commands.literal("media")
                .executes(ctx -> {
                    // media is the third alias. Example: /mcc media calls media(sender, "media").
                    instance.media(ctx.getSource().getSender(), "media");
                    return 1;
                })
                .then(Commands.literal("retry")
                    .executes(ctx -> {
                        // Example: /mcc media retry calls mediaRetry(sender, "media", "retry").
                        instance.mediaRetry(ctx.getSource().getSender(), "media", "retry");
                        return 1;
                    })
                )
            )
            // submenu: debug
            .then(Commands.literal("debug")
                .then(Commands.argument("screen", new ScreenArgument())
                    .executes(ctx -> {
                        // debug <screen> needs a Player executor. The settings below follow one
                        // pattern: the name alone calls debugSetting, and the name followed by
                        // text calls debugValue with that text.
                        Entity executor = ctx.getSource().getExecutor();
                        if (executor instanceof Player player) {
                            // Example: /mcc debug lobby calls debug(player, "debug", <screen
                            // parsed from lobby>).
                            instance.debug(player, "debug", ctx.getArgument("screen", Screen.class));
                            return 1;
                        }
                        throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                    })
                    .then(Commands.literal("show")
                        .executes(ctx -> {
                            // show has no value child, so /mcc debug lobby show with anything
                            // after it does not parse.
                            Entity executor = ctx.getSource().getExecutor();
                            if (executor instanceof Player player) {
                                // Example: /mcc debug lobby show calls debugSetting(player,
                                // "debug", screen, "show").
                                instance.debugSetting(player, "debug", ctx.getArgument("screen", Screen.class), "show");
                                return 1;
                            }
                            throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                        })
                    )
                    .then(Commands.literal("temp")
                        .executes(ctx -> {
                            // temp without a value reaches debugSetting with only the setting
                            // name.
                            Entity executor = ctx.getSource().getExecutor();
                            if (executor instanceof Player player) {
                                // Example: /mcc debug lobby temp calls debugSetting(player,
                                // "debug", screen, "temp").
                                instance.debugSetting(player, "debug", ctx.getArgument("screen", Screen.class), "temp");
                                return 1;
                            }
                            throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                        })
                        .then(Commands.argument("value", StringArgumentType.greedyString())
                            .executes(ctx -> {
                                // The value is a greedy string, so everything after the setting
                                // name is passed as one string, and debugValue is left to
                                // interpret it.
                                Entity executor = ctx.getSource().getExecutor();
                                if (executor instanceof Player player) {
                                    // Example: /mcc debug lobby temp 4 passes the value "4", and
                                    // /mcc debug lobby temp 4 8 passes "4 8" as one string.
                                    instance.debugValue(player, "debug", ctx.getArgument("screen", Screen.class), "temp", StringArgumentType.getString(ctx, "value"));
                                    return 1;
                                }
                                throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                            })
                        )
                    )
                    .then(Commands.literal("patch")
                        .executes(ctx -> {
                            // patch on its own goes to debugSetting.
                            Entity executor = ctx.getSource().getExecutor();
                            if (executor instanceof Player player) {
                                // Example: /mcc debug lobby patch passes the setting name "patch".
                                instance.debugSetting(player, "debug", ctx.getArgument("screen", Screen.class), "patch");
                                return 1;
                            }
                            throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                        })
                        .then(Commands.argument("value", StringArgumentType.greedyString())
                            .executes(ctx -> {
                                // The greedy value under patch is taken whole, as for every
                                // setting below.
                                Entity executor = ctx.getSource().getExecutor();
                                if (executor instanceof Player player) {
                                    // Example: /mcc debug lobby patch 12 calls debugValue(player,
                                    // "debug", screen, "patch", "12").
                                    instance.debugValue(player, "debug", ctx.getArgument("screen", Screen.class), "patch", StringArgumentType.getString(ctx, "value"));
                                    return 1;
                                }
                                throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                            })
                        )
                    )
                    .then(Commands.literal("pbs")
                        .executes(ctx -> {
                            // pbs is used as typed. The tree only routes the name and does not
                            // interpret it.
                            Entity executor = ctx.getSource().getExecutor();
                            if (executor instanceof Player player) {
                                // Example: /mcc debug lobby pbs calls debugSetting with "pbs".
                                instance.debugSetting(player, "debug", ctx.getArgument("screen", Screen.class), "pbs");
                                return 1;
                            }
                            throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                        })
                        .then(Commands.argument("value", StringArgumentType.greedyString())
                            .executes(ctx -> {
                                // pbs followed by text gives a value.
                                Entity executor = ctx.getSource().getExecutor();
                                if (executor instanceof Player player) {
                                    // Example: /mcc debug lobby pbs 8 passes "8" as the value
                                    // string.
                                    instance.debugValue(player, "debug", ctx.getArgument("screen", Screen.class), "pbs", StringArgumentType.getString(ctx, "value"));
                                    return 1;
                                }
                                throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                            })
                        )
                    )
                    .then(Commands.literal("fut")
                        .executes(ctx -> {
                            // fut alone goes to debugSetting.
                            Entity executor = ctx.getSource().getExecutor();
                            if (executor instanceof Player player) {
                                // Example: /mcc debug lobby fut passes "fut".
                                instance.debugSetting(player, "debug", ctx.getArgument("screen", Screen.class), "fut");
                                return 1;
                            }
                            throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                        })
                        .then(Commands.argument("value", StringArgumentType.greedyString())
                            .executes(ctx -> {
                                // fut followed by text gives a value.
                                Entity executor = ctx.getSource().getExecutor();
                                if (executor instanceof Player player) {
                                    // Example: /mcc debug lobby fut 3 calls debugValue with "fut"
                                    // and "3".
                                    instance.debugValue(player, "debug", ctx.getArgument("screen", Screen.class), "fut", StringArgumentType.getString(ctx, "value"));
                                    return 1;
                                }
                                throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                            })
                        )
                    )
                    .then(Commands.literal("diffusion")
                        .executes(ctx -> {
                            // diffusion has the same two forms as the other settings.
                            Entity executor = ctx.getSource().getExecutor();
                            if (executor instanceof Player player) {
                                // Example: /mcc debug lobby diffusion calls debugSetting with
                                // "diffusion".
                                instance.debugSetting(player, "debug", ctx.getArgument("screen", Screen.class), "diffusion");
                                return 1;
                            }
                            throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                        })
                        .then(Commands.argument("value", StringArgumentType.greedyString())
                            .executes(ctx -> {
                                // Text after diffusion becomes the value string, with no parsing
                                // done by the tree.
                                Entity executor = ctx.getSource().getExecutor();
                                if (executor instanceof Player player) {
                                    // Example: /mcc debug lobby diffusion 0.5 passes the string
                                    // "0.5" and not a number.
                                    instance.debugValue(player, "debug", ctx.getArgument("screen", Screen.class), "diffusion", StringArgumentType.getString(ctx, "value"));
                                    return 1;
                                }
                                throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                            })
                        )
                    )
                    .then(Commands.literal("tt")
                        .executes(ctx -> {
                            // tt alone goes to debugSetting.
                            Entity executor = ctx.getSource().getExecutor();
                            if (executor instanceof Player player) {
                                // Example: /mcc debug lobby tt passes "tt".
                                instance.debugSetting(player, "debug", ctx.getArgument("screen", Screen.class), "tt");
                                return 1;
                            }
                            throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                        })
                        .then(Commands.argument("value", StringArgumentType.greedyString())
                            .executes(ctx -> {
                                // tt followed by text gives a value.
                                Entity executor = ctx.getSource().getExecutor();
                                if (executor instanceof Player player) {
                                    // Example: /mcc debug lobby tt 20 calls debugValue with "tt"
                                    // and "20".
                                    instance.debugValue(player, "debug", ctx.getArgument("screen", Screen.class), "tt", StringArgumentType.getString(ctx, "value"));
                                    return 1;
                                }
                                throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                            })
                        )
                    )
                    .then(Commands.literal("full-update-threshold")
                        .executes(ctx -> {
                            // full-update-threshold is one literal. The hyphens are part of the
                            // word Brigadier matches.
                            Entity executor = ctx.getSource().getExecutor();
                            if (executor instanceof Player player) {
                                // Example: /mcc debug lobby full-update-threshold passes the full
                                // hyphenated name.
                                instance.debugSetting(player, "debug", ctx.getArgument("screen", Screen.class), "full-update-threshold");
                                return 1;
                            }
                            throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                        })
                        .then(Commands.argument("value", StringArgumentType.greedyString())
                            .executes(ctx -> {
                                // A value after full-update-threshold is passed unchanged.
                                Entity executor = ctx.getSource().getExecutor();
                                if (executor instanceof Player player) {
                                    // Example: /mcc debug lobby full-update-threshold 50 passes
                                    // "50".
                                    instance.debugValue(player, "debug", ctx.getArgument("screen", Screen.class), "full-update-threshold", StringArgumentType.getString(ctx, "value"));
                                    return 1;
                                }
                                throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                            })
                        )
                    )
                    .then(Commands.literal("ed")
                        .executes(ctx -> {
                            // ed alone goes to debugSetting.
                            Entity executor = ctx.getSource().getExecutor();
                            if (executor instanceof Player player) {
                                // Example: /mcc debug lobby ed calls debugSetting with "ed".
                                instance.debugSetting(player, "debug", ctx.getArgument("screen", Screen.class), "ed");
                                return 1;
                            }
                            throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                        })
                        .then(Commands.argument("value", StringArgumentType.greedyString())
                            .executes(ctx -> {
                                // ed followed by text gives a value.
                                Entity executor = ctx.getSource().getExecutor();
                                if (executor instanceof Player player) {
                                    // Example: /mcc debug lobby ed 1 passes "1" as the value.
                                    instance.debugValue(player, "debug", ctx.getArgument("screen", Screen.class), "ed", StringArgumentType.getString(ctx, "value"));
                                    return 1;
                                }
                                throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                            })
                        )
                    )
                    .then(Commands.literal("status")
                        .executes(ctx -> {
                            // status is one of only two settings, with show, that have no value
                            // child here.
                            Entity executor = ctx.getSource().getExecutor();
                            if (executor instanceof Player player) {
                                // Example: /mcc debug lobby status calls debugSetting(player,
                                // "debug", screen, "status").
                                instance.debugSetting(player, "debug", ctx.getArgument("screen", Screen.class), "status");
                                return 1;
                            }
                            throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                        })
                    )
                    .then(Commands.literal("max-patches")
                        .executes(ctx -> {
                            // max-patches alone goes to debugSetting.
                            Entity executor = ctx.getSource().getExecutor();
                            if (executor instanceof Player player) {
                                // Example: /mcc debug lobby max-patches passes "max-patches".
                                instance.debugSetting(player, "debug", ctx.getArgument("screen", Screen.class), "max-patches");
                                return 1;
                            }
                            throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                        })
                        .then(Commands.argument("value", StringArgumentType.greedyString())
                            .executes(ctx -> {
                                // max-patches followed by text gives a value.
                                Entity executor = ctx.getSource().getExecutor();
                                if (executor instanceof Player player) {
                                    // Example: /mcc debug lobby max-patches 64 calls debugValue
                                    // with "max-patches" and "64".
                                    instance.debugValue(player, "debug", ctx.getArgument("screen", Screen.class), "max-patches", StringArgumentType.getString(ctx, "value"));
                                    return 1;
                                }
                                throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                            })
                        )
                    )
                    .then(Commands.literal("mpa")
                        .executes(ctx -> {
                            // mpa is used as typed and routed like every other setting name.
                            Entity executor = ctx.getSource().getExecutor();
                            if (executor instanceof Player player) {
                                // Example: /mcc debug lobby mpa passes "mpa".
                                instance.debugSetting(player, "debug", ctx.getArgument("screen", Screen.class), "mpa");
                                return 1;
                            }
                            throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                        })
                        .then(Commands.argument("value", StringArgumentType.greedyString())
                            .executes(ctx -> {
                                // mpa followed by text gives a value.
                                Entity executor = ctx.getSource().getExecutor();
                                if (executor instanceof Player player) {
                                    // Example: /mcc debug lobby mpa 16 passes "16".
                                    instance.debugValue(player, "debug", ctx.getArgument("screen", Screen.class), "mpa", StringArgumentType.getString(ctx, "value"));
                                    return 1;
                                }
                                throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                            })
                        )
                    )
                    .then(Commands.literal("temporal-threshold")
                        .executes(ctx -> {
                            // temporal-threshold and temporal are separate literals. Brigadier
                            // matches the whole next word, so temporal-threshold never lands in
                            // the temporal branch.
                            Entity executor = ctx.getSource().getExecutor();
                            if (executor instanceof Player player) {
                                // Example: /mcc debug lobby temporal-threshold calls debugSetting
                                // with "temporal-threshold".
                                instance.debugSetting(player, "debug", ctx.getArgument("screen", Screen.class), "temporal-threshold");
                                return 1;
                            }
                            throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                        })
                        .then(Commands.argument("value", StringArgumentType.greedyString())
                            .executes(ctx -> {
                                // A value after temporal-threshold is passed whole.
                                Entity executor = ctx.getSource().getExecutor();
                                if (executor instanceof Player player) {
                                    // Example: /mcc debug lobby temporal-threshold 10 passes "10".
                                    instance.debugValue(player, "debug", ctx.getArgument("screen", Screen.class), "temporal-threshold", StringArgumentType.getString(ctx, "value"));
                                    return 1;
                                }
                                throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                            })
                        )
                    )
                    .then(Commands.literal("temporal")
                        .executes(ctx -> {
                            // temporal alone goes to debugSetting.
                            Entity executor = ctx.getSource().getExecutor();
                            if (executor instanceof Player player) {
                                // Example: /mcc debug lobby temporal passes "temporal".
                                instance.debugSetting(player, "debug", ctx.getArgument("screen", Screen.class), "temporal");
                                return 1;
                            }
                            throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                        })
                        .then(Commands.argument("value", StringArgumentType.greedyString())
                            .executes(ctx -> {
                                // temporal followed by text gives a value.
                                Entity executor = ctx.getSource().getExecutor();
                                if (executor instanceof Player player) {
                                    // Example: /mcc debug lobby temporal off passes "off" as the
                                    // value string.
                                    instance.debugValue(player, "debug", ctx.getArgument("screen", Screen.class), "temporal", StringArgumentType.getString(ctx, "value"));
                                    return 1;
                                }
                                throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                            })
                        )
                    )
                    .then(Commands.literal("patch-limit")
                        .executes(ctx -> {
                            // patch-limit is a separate literal from patch, because the next word
                            // is matched whole.
                            Entity executor = ctx.getSource().getExecutor();
                            if (executor instanceof Player player) {
                                // Example: /mcc debug lobby patch-limit calls debugSetting with
                                // "patch-limit".
                                instance.debugSetting(player, "debug", ctx.getArgument("screen", Screen.class), "patch-limit");
                                return 1;
                            }
                            throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                        })
                        .then(Commands.argument("value", StringArgumentType.greedyString())
                            .executes(ctx -> {
                                // patch-limit followed by text gives a value.
                                Entity executor = ctx.getSource().getExecutor();
                                if (executor instanceof Player player) {
                                    // Example: /mcc debug lobby patch-limit 32 passes "32".
                                    instance.debugValue(player, "debug", ctx.getArgument("screen", Screen.class), "patch-limit", StringArgumentType.getString(ctx, "value"));
                                    return 1;
                                }
                                throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                            })
                        )
                    )
                    .then(Commands.literal("mpl")
                        .executes(ctx -> {
                            // mpl alone goes to debugSetting.
                            Entity executor = ctx.getSource().getExecutor();
                            if (executor instanceof Player player) {
                                // Example: /mcc debug lobby mpl passes "mpl".
                                instance.debugSetting(player, "debug", ctx.getArgument("screen", Screen.class), "mpl");
                                return 1;
                            }
                            throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                        })
                        .then(Commands.argument("value", StringArgumentType.greedyString())
                            .executes(ctx -> {
                                // mpl followed by text gives a value.
                                Entity executor = ctx.getSource().getExecutor();
                                if (executor instanceof Player player) {
                                    // Example: /mcc debug lobby mpl 5 calls debugValue with "mpl"
                                    // and "5".
                                    instance.debugValue(player, "debug", ctx.getArgument("screen", Screen.class), "mpl", StringArgumentType.getString(ctx, "value"));
                                    return 1;
                                }
                                throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                            })
                        )
                    )
                    .then(Commands.literal("et")
                        .executes(ctx -> {
                            // et alone goes to debugSetting.
                            Entity executor = ctx.getSource().getExecutor();
                            if (executor instanceof Player player) {
                                // Example: /mcc debug lobby et passes "et".
                                instance.debugSetting(player, "debug", ctx.getArgument("screen", Screen.class), "et");
                                return 1;
                            }
                            throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                        })
                        .then(Commands.argument("value", StringArgumentType.greedyString())
                            .executes(ctx -> {
                                // et followed by text gives a value.
                                Entity executor = ctx.getSource().getExecutor();
                                if (executor instanceof Player player) {
                                    // Example: /mcc debug lobby et 2 passes "2".
                                    instance.debugValue(player, "debug", ctx.getArgument("screen", Screen.class), "et", StringArgumentType.getString(ctx, "value"));
                                    return 1;
                                }
                                throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                            })
                        )
                    )
                    .then(Commands.literal("min-patch-area")
                        .executes(ctx -> {
                            // min-patch-area alone goes to debugSetting.
                            Entity executor = ctx.getSource().getExecutor();
                            if (executor instanceof Player player) {
                                // Example: /mcc debug lobby min-patch-area passes the hyphenated
                                // name.
                                instance.debugSetting(player, "debug", ctx.getArgument("screen", Screen.class), "min-patch-area");
                                return 1;
                            }
                            throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                        })
                        .then(Commands.argument("value", StringArgumentType.greedyString())
                            .executes(ctx -> {
                                // min-patch-area followed by text gives a value.
                                Entity executor = ctx.getSource().getExecutor();
                                if (executor instanceof Player player) {
                                    // Example: /mcc debug lobby min-patch-area 4 passes "4".
                                    instance.debugValue(player, "debug", ctx.getArgument("screen", Screen.class), "min-patch-area", StringArgumentType.getString(ctx, "value"));
                                    return 1;
                                }
                                throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                            })
                        )
                    )
                    .then(Commands.literal("dither-mode")
                        .executes(ctx -> {
                            // dither-mode alone goes to debugSetting.
                            Entity executor = ctx.getSource().getExecutor();
                            if (executor instanceof Player player) {
                                // Example: /mcc debug lobby dither-mode calls debugSetting with
                                // "dither-mode".
                                instance.debugSetting(player, "debug", ctx.getArgument("screen", Screen.class), "dither-mode");
                                return 1;
                            }
                            throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                        })
                        .then(Commands.argument("value", StringArgumentType.greedyString())
                            .executes(ctx -> {
                                // dither-mode followed by text gives a value.
                                Entity executor = ctx.getSource().getExecutor();
                                if (executor instanceof Player player) {
                                    // Example: /mcc debug lobby dither-mode none passes "none" as
                                    // text, and the tree does not check it against any list.
                                    instance.debugValue(player, "debug", ctx.getArgument("screen", Screen.class), "dither-mode", StringArgumentType.getString(ctx, "value"));
                                    return 1;
                                }
                                throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                            })
                        )
                    )
                    .then(Commands.literal("patch-block-size")
                        .executes(ctx -> {
                            // patch-block-size alone goes to debugSetting.
                            Entity executor = ctx.getSource().getExecutor();
                            if (executor instanceof Player player) {
                                // Example: /mcc debug lobby patch-block-size passes
                                // "patch-block-size".
                                instance.debugSetting(player, "debug", ctx.getArgument("screen", Screen.class), "patch-block-size");
                                return 1;
                            }
                            throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                        })
                        .then(Commands.argument("value", StringArgumentType.greedyString())
                            .executes(ctx -> {
                                // patch-block-size followed by text gives a value.
                                Entity executor = ctx.getSource().getExecutor();
                                if (executor instanceof Player player) {
                                    // Example: /mcc debug lobby patch-block-size 8 passes "8".
                                    instance.debugValue(player, "debug", ctx.getArgument("screen", Screen.class), "patch-block-size", StringArgumentType.getString(ctx, "value"));
                                    return 1;
                                }
                                throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                            })
                        )
                    )
                    .then(Commands.literal("error-diffusion")
                        .executes(ctx -> {
                            // error-diffusion and diffusion are separate literals and reach
                            // debugSetting with different names.
                            Entity executor = ctx.getSource().getExecutor();
                            if (executor instanceof Player player) {
                                // Example: /mcc debug lobby error-diffusion passes
                                // "error-diffusion".
                                instance.debugSetting(player, "debug", ctx.getArgument("screen", Screen.class), "error-diffusion");
                                return 1;
                            }
                            throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                        })
                        .then(Commands.argument("value", StringArgumentType.greedyString())
                            .executes(ctx -> {
                                // error-diffusion followed by text gives a value.
                                Entity executor = ctx.getSource().getExecutor();
                                if (executor instanceof Player player) {
                                    // Example: /mcc debug lobby error-diffusion on passes "on".
                                    instance.debugValue(player, "debug", ctx.getArgument("screen", Screen.class), "error-diffusion", StringArgumentType.getString(ctx, "value"));
                                    return 1;
                                }
                                throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                            })
                        )
                    )
                    .then(Commands.literal("threshold")
                        .executes(ctx -> {
                            // threshold alone goes to debugSetting. It is distinct from the
                            // hyphenated threshold names.
                            Entity executor = ctx.getSource().getExecutor();
                            if (executor instanceof Player player) {
                                // Example: /mcc debug lobby threshold passes "threshold".
                                instance.debugSetting(player, "debug", ctx.getArgument("screen", Screen.class), "threshold");
                                return 1;
                            }
                            throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                        })
                        .then(Commands.argument("value", StringArgumentType.greedyString())
                            .executes(ctx -> {
                                // threshold followed by text gives a value.
                                Entity executor = ctx.getSource().getExecutor();
                                if (executor instanceof Player player) {
                                    // Example: /mcc debug lobby threshold 25 passes "25".
                                    instance.debugValue(player, "debug", ctx.getArgument("screen", Screen.class), "threshold", StringArgumentType.getString(ctx, "value"));
                                    return 1;
                                }
                                throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                            })
                        )
                    )
                    .then(Commands.literal("error-threshold")
                        .executes(ctx -> {
                            // error-threshold alone goes to debugSetting.
                            Entity executor = ctx.getSource().getExecutor();
                            if (executor instanceof Player player) {
                                // Example: /mcc debug lobby error-threshold passes
                                // "error-threshold".
                                instance.debugSetting(player, "debug", ctx.getArgument("screen", Screen.class), "error-threshold");
                                return 1;
                            }
                            throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                        })
                        .then(Commands.argument("value", StringArgumentType.greedyString())
                            .executes(ctx -> {
                                // error-threshold followed by text gives a value.
                                Entity executor = ctx.getSource().getExecutor();
                                if (executor instanceof Player player) {
                                    // Example: /mcc debug lobby error-threshold 6 passes "6".
                                    instance.debugValue(player, "debug", ctx.getArgument("screen", Screen.class), "error-threshold", StringArgumentType.getString(ctx, "value"));
                                    return 1;
                                }
                                throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                            })
                        )
                    )
                    .then(Commands.literal("mode")
                        .executes(ctx -> {
                            // mode alone goes to debugSetting. It is matched separately from
                            // patch-mode and dither-mode.
                            Entity executor = ctx.getSource().getExecutor();
                            if (executor instanceof Player player) {
                                // Example: /mcc debug lobby mode passes "mode".
                                instance.debugSetting(player, "debug", ctx.getArgument("screen", Screen.class), "mode");
                                return 1;
                            }
                            throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                        })
                        .then(Commands.argument("value", StringArgumentType.greedyString())
                            .executes(ctx -> {
                                // mode followed by text gives a value.
                                Entity executor = ctx.getSource().getExecutor();
                                if (executor instanceof Player player) {
                                    // Example: /mcc debug lobby mode fast passes "fast" as the
                                    // value.
                                    instance.debugValue(player, "debug", ctx.getArgument("screen", Screen.class), "mode", StringArgumentType.getString(ctx, "value"));
                                    return 1;
                                }
                                throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                            })
                        )
                    )
                    .then(Commands.literal("patch-mode")
                        .executes(ctx -> {
                            // patch-mode alone goes to debugSetting.
                            Entity executor = ctx.getSource().getExecutor();
                            if (executor instanceof Player player) {
                                // Example: /mcc debug lobby patch-mode passes "patch-mode".
                                instance.debugSetting(player, "debug", ctx.getArgument("screen", Screen.class), "patch-mode");
                                return 1;
                            }
                            throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                        })
                        .then(Commands.argument("value", StringArgumentType.greedyString())
                            .executes(ctx -> {
                                // patch-mode followed by text gives a value.
                                Entity executor = ctx.getSource().getExecutor();
                                if (executor instanceof Player player) {
                                    // Example: /mcc debug lobby patch-mode auto passes "auto".
                                    instance.debugValue(player, "debug", ctx.getArgument("screen", Screen.class), "patch-mode", StringArgumentType.getString(ctx, "value"));
                                    return 1;
                                }
                                throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                            })
                        )
                    )
                    .then(Commands.literal("pm")
                        .executes(ctx -> {
                            // pm alone goes to debugSetting.
                            Entity executor = ctx.getSource().getExecutor();
                            if (executor instanceof Player player) {
                                // Example: /mcc debug lobby pm passes "pm".
                                instance.debugSetting(player, "debug", ctx.getArgument("screen", Screen.class), "pm");
                                return 1;
                            }
                            throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                        })
                        .then(Commands.argument("value", StringArgumentType.greedyString())
                            .executes(ctx -> {
                                // pm followed by text gives a value.
                                Entity executor = ctx.getSource().getExecutor();
                                if (executor instanceof Player player) {
                                    // Example: /mcc debug lobby pm 1 calls debugValue with "pm"
                                    // and "1".
                                    instance.debugValue(player, "debug", ctx.getArgument("screen", Screen.class), "pm", StringArgumentType.getString(ctx, "value"));
                                    return 1;
                                }
                                throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                            })
                        )
                    )
                    .then(Commands.literal("dm")
                        .executes(ctx -> {
                            // dm is the last setting of the debug subtree.
                            Entity executor = ctx.getSource().getExecutor();
                            if (executor instanceof Player player) {
                                // Example: /mcc debug lobby dm passes "dm".
                                instance.debugSetting(player, "debug", ctx.getArgument("screen", Screen.class), "dm");
                                return 1;
                            }
                            throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                        })
                        .then(Commands.argument("value", StringArgumentType.greedyString())
                            .executes(ctx -> {
                                // dm followed by text gives a value.
                                Entity executor = ctx.getSource().getExecutor();
                                if (executor instanceof Player player) {
                                    // Example: /mcc debug lobby dm 0 passes "0".
                                    instance.debugValue(player, "debug", ctx.getArgument("screen", Screen.class), "dm", StringArgumentType.getString(ctx, "value"));
                                    return 1;
                                }
                                throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                            })
                        )
                    )
                )
            )
            // ---- PERF (same sub-tree as DEBUG but different label) ----
            .then(Commands.literal("perf")
                .then(Commands.argument("screen", new ScreenArgument())
                    .executes(ctx -> {
                        // perf reaches the same MCCCommand methods as debug. Only the label "perf"
                        // differs, so any change to the debug settings has to be copied here by
                        // hand.
                        Entity executor = ctx.getSource().getExecutor();
                        if (executor instanceof Player player) {
                            // Example: /mcc perf lobby calls debug(player, "perf", <screen parsed
                            // from lobby>).
                            instance.debug(player, "perf", ctx.getArgument("screen", Screen.class));
                            return 1;
                        }
                        throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                    })
                    .then(Commands.literal("show")
                        .executes(ctx -> {
                            // show under perf, with no value child.
                            Entity executor = ctx.getSource().getExecutor();
                            if (executor instanceof Player player) {
                                // Example: /mcc perf lobby show calls debugSetting with the label
                                // "perf" and "show".
                                instance.debugSetting(player, "perf", ctx.getArgument("screen", Screen.class), "show");
                                return 1;
                            }
                            throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                        })
                    )
                    .then(Commands.literal("temp")
                        .executes(ctx -> {
                            // temp under perf.
                            Entity executor = ctx.getSource().getExecutor();
                            if (executor instanceof Player player) {
                                // Example: /mcc perf lobby temp passes ("perf", screen, "temp").
                                instance.debugSetting(player, "perf", ctx.getArgument("screen", Screen.class), "temp");
                                return 1;
                            }
                            throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                        })
                        .then(Commands.argument("value", StringArgumentType.greedyString())
                            .executes(ctx -> {
                                // Greedy value under perf temp.
                                Entity executor = ctx.getSource().getExecutor();
                                if (executor instanceof Player player) {
                                    // Example: /mcc perf lobby temp 2 passes "2".
                                    instance.debugValue(player, "perf", ctx.getArgument("screen", Screen.class), "temp", StringArgumentType.getString(ctx, "value"));
                                    return 1;
                                }
                                throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                            })
                        )
                    )
                    .then(Commands.literal("patch")
                        .executes(ctx -> {
                            // patch under perf.
                            Entity executor = ctx.getSource().getExecutor();
                            if (executor instanceof Player player) {
                                // Example: /mcc perf lobby patch calls debugSetting with "patch".
                                instance.debugSetting(player, "perf", ctx.getArgument("screen", Screen.class), "patch");
                                return 1;
                            }
                            throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                        })
                        .then(Commands.argument("value", StringArgumentType.greedyString())
                            .executes(ctx -> {
                                // A value under perf patch is taken whole.
                                Entity executor = ctx.getSource().getExecutor();
                                if (executor instanceof Player player) {
                                    // Example: /mcc perf lobby patch 12 passes "12".
                                    instance.debugValue(player, "perf", ctx.getArgument("screen", Screen.class), "patch", StringArgumentType.getString(ctx, "value"));
                                    return 1;
                                }
                                throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                            })
                        )
                    )
                    .then(Commands.literal("pbs")
                        .executes(ctx -> {
                            // pbs under perf.
                            Entity executor = ctx.getSource().getExecutor();
                            if (executor instanceof Player player) {
                                // Example: /mcc perf lobby pbs passes "pbs".
                                instance.debugSetting(player, "perf", ctx.getArgument("screen", Screen.class), "pbs");
                                return 1;
                            }
                            throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                        })
                        .then(Commands.argument("value", StringArgumentType.greedyString())
                            .executes(ctx -> {
                                // Value under perf pbs.
                                Entity executor = ctx.getSource().getExecutor();
                                if (executor instanceof Player player) {
                                    // Example: /mcc perf lobby pbs 4 passes "4".
                                    instance.debugValue(player, "perf", ctx.getArgument("screen", Screen.class), "pbs", StringArgumentType.getString(ctx, "value"));
                                    return 1;
                                }
                                throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                            })
                        )
                    )
                    .then(Commands.literal("fut")
                        .executes(ctx -> {
                            // fut under perf.
                            Entity executor = ctx.getSource().getExecutor();
                            if (executor instanceof Player player) {
                                // Example: /mcc perf lobby fut passes "fut".
                                instance.debugSetting(player, "perf", ctx.getArgument("screen", Screen.class), "fut");
                                return 1;
                            }
                            throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                        })
                        .then(Commands.argument("value", StringArgumentType.greedyString())
                            .executes(ctx -> {
                                // Value under perf fut.
                                Entity executor = ctx.getSource().getExecutor();
                                if (executor instanceof Player player) {
                                    // Example: /mcc perf lobby fut 6 passes "6".
                                    instance.debugValue(player, "perf", ctx.getArgument("screen", Screen.class), "fut", StringArgumentType.getString(ctx, "value"));
                                    return 1;
                                }
                                throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                            })
                        )
                    )
                    .then(Commands.literal("diffusion")
                        .executes(ctx -> {
                            // diffusion under perf.
                            Entity executor = ctx.getSource().getExecutor();
                            if (executor instanceof Player player) {
                                // Example: /mcc perf lobby diffusion passes "diffusion".
                                instance.debugSetting(player, "perf", ctx.getArgument("screen", Screen.class), "diffusion");
                                return 1;
                            }
                            throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                        })
                        .then(Commands.argument("value", StringArgumentType.greedyString())
                            .executes(ctx -> {
                                // Value under perf diffusion.
                                Entity executor = ctx.getSource().getExecutor();
                                if (executor instanceof Player player) {
                                    // Example: /mcc perf lobby diffusion 0.25 passes the string
                                    // "0.25".
                                    instance.debugValue(player, "perf", ctx.getArgument("screen", Screen.class), "diffusion", StringArgumentType.getString(ctx, "value"));
                                    return 1;
                                }
                                throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                            })
                        )
                    )
                    .then(Commands.literal("tt")
                        .executes(ctx -> {
                            // tt under perf.
                            Entity executor = ctx.getSource().getExecutor();
                            if (executor instanceof Player player) {
                                // Example: /mcc perf lobby tt passes "tt".
                                instance.debugSetting(player, "perf", ctx.getArgument("screen", Screen.class), "tt");
                                return 1;
                            }
                            throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                        })
                        .then(Commands.argument("value", StringArgumentType.greedyString())
                            .executes(ctx -> {
                                // Value under perf tt.
                                Entity executor = ctx.getSource().getExecutor();
                                if (executor instanceof Player player) {
                                    // Example: /mcc perf lobby tt 15 passes "15".
                                    instance.debugValue(player, "perf", ctx.getArgument("screen", Screen.class), "tt", StringArgumentType.getString(ctx, "value"));
                                    return 1;
                                }
                                throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                            })
                        )
                    )
                    .then(Commands.literal("full-update-threshold")
                        .executes(ctx -> {
                            // full-update-threshold under perf.
                            Entity executor = ctx.getSource().getExecutor();
                            if (executor instanceof Player player) {
                                // Example: /mcc perf lobby full-update-threshold passes the
                                // hyphenated name.
                                instance.debugSetting(player, "perf", ctx.getArgument("screen", Screen.class), "full-update-threshold");
                                return 1;
                            }
                            throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                        })
                        .then(Commands.argument("value", StringArgumentType.greedyString())
                            .executes(ctx -> {
                                // Value under perf full-update-threshold.
                                Entity executor = ctx.getSource().getExecutor();
                                if (executor instanceof Player player) {
                                    // Example: /mcc perf lobby full-update-threshold 40 passes
                                    // "40".
                                    instance.debugValue(player, "perf", ctx.getArgument("screen", Screen.class), "full-update-threshold", StringArgumentType.getString(ctx, "value"));
                                    return 1;
                                }
                                throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                            })
                        )
                    )
                    .then(Commands.literal("ed")
                        .executes(ctx -> {
                            // ed under perf.
                            Entity executor = ctx.getSource().getExecutor();
                            if (executor instanceof Player player) {
                                // Example: /mcc perf lobby ed passes "ed".
                                instance.debugSetting(player, "perf", ctx.getArgument("screen", Screen.class), "ed");
                                return 1;
                            }
                            throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                        })
                        .then(Commands.argument("value", StringArgumentType.greedyString())
                            .executes(ctx -> {
                                // Value under perf ed.
                                Entity executor = ctx.getSource().getExecutor();
                                if (executor instanceof Player player) {
                                    // Example: /mcc perf lobby ed 2 passes "2".
                                    instance.debugValue(player, "perf", ctx.getArgument("screen", Screen.class), "ed", StringArgumentType.getString(ctx, "value"));
                                    return 1;
                                }
                                throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                            })
                        )
                    )
                    .then(Commands.literal("status")
                        .executes(ctx -> {
                            // status under perf, which like show has no value child.
                            Entity executor = ctx.getSource().getExecutor();
                            if (executor instanceof Player player) {
                                // Example: /mcc perf lobby status calls debugSetting with ("perf",
                                // screen, "status").
                                instance.debugSetting(player, "perf", ctx.getArgument("screen", Screen.class), "status");
                                return 1;
                            }
                            throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                        })
                    )
                    .then(Commands.literal("max-patches")
                        .executes(ctx -> {
                            // max-patches under perf.
                            Entity executor = ctx.getSource().getExecutor();
                            if (executor instanceof Player player) {
                                // Example: /mcc perf lobby max-patches passes "max-patches".
                                instance.debugSetting(player, "perf", ctx.getArgument("screen", Screen.class), "max-patches");
                                return 1;
                            }
                            throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                        })
                        .then(Commands.argument("value", StringArgumentType.greedyString())
                            .executes(ctx -> {
                                // Value under perf max-patches.
                                Entity executor = ctx.getSource().getExecutor();
                                if (executor instanceof Player player) {
                                    // Example: /mcc perf lobby max-patches 128 passes "128".
                                    instance.debugValue(player, "perf", ctx.getArgument("screen", Screen.class), "max-patches", StringArgumentType.getString(ctx, "value"));
                                    return 1;
                                }
                                throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                            })
                        )
                    )
                    .then(Commands.literal("mpa")
                        .executes(ctx -> {
                            // mpa under perf.
                            Entity executor = ctx.getSource().getExecutor();
                            if (executor instanceof Player player) {
                                // Example: /mcc perf lobby mpa passes "mpa".
                                instance.debugSetting(player, "perf", ctx.getArgument("screen", Screen.class), "mpa");
                                return 1;
                            }
                            throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                        })
                        .then(Commands.argument("value", StringArgumentType.greedyString())
                            .executes(ctx -> {
                                // Value under perf mpa.
                                Entity executor = ctx.getSource().getExecutor();
                                if (executor instanceof Player player) {
                                    // Example: /mcc perf lobby mpa 9 passes "9".
                                    instance.debugValue(player, "perf", ctx.getArgument("screen", Screen.class), "mpa", StringArgumentType.getString(ctx, "value"));
                                    return 1;
                                }
                                throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                            })
                        )
                    )
                    .then(Commands.literal("temporal-threshold")
                        .executes(ctx -> {
                            // temporal-threshold under perf.
                            Entity executor = ctx.getSource().getExecutor();
                            if (executor instanceof Player player) {
                                // Example: /mcc perf lobby temporal-threshold passes the
                                // hyphenated name.
                                instance.debugSetting(player, "perf", ctx.getArgument("screen", Screen.class), "temporal-threshold");
                                return 1;
                            }
                            throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                        })
                        .then(Commands.argument("value", StringArgumentType.greedyString())
                            .executes(ctx -> {
                                // Value under perf temporal-threshold.
                                Entity executor = ctx.getSource().getExecutor();
                                if (executor instanceof Player player) {
                                    // Example: /mcc perf lobby temporal-threshold 3 passes "3".
                                    instance.debugValue(player, "perf", ctx.getArgument("screen", Screen.class), "temporal-threshold", StringArgumentType.getString(ctx, "value"));
                                    return 1;
                                }
                                throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                            })
                        )
                    )
                    .then(Commands.literal("temporal")
                        .executes(ctx -> {
                            // temporal under perf.
                            Entity executor = ctx.getSource().getExecutor();
                            if (executor instanceof Player player) {
                                // Example: /mcc perf lobby temporal passes "temporal".
                                instance.debugSetting(player, "perf", ctx.getArgument("screen", Screen.class), "temporal");
                                return 1;
                            }
                            throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                        })
                        .then(Commands.argument("value", StringArgumentType.greedyString())
                            .executes(ctx -> {
                                // Value under perf temporal.
                                Entity executor = ctx.getSource().getExecutor();
                                if (executor instanceof Player player) {
                                    // Example: /mcc perf lobby temporal on passes "on".
                                    instance.debugValue(player, "perf", ctx.getArgument("screen", Screen.class), "temporal", StringArgumentType.getString(ctx, "value"));
                                    return 1;
                                }
                                throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                            })
                        )
                    )
                    .then(Commands.literal("patch-limit")
                        .executes(ctx -> {
                            // patch-limit under perf.
                            Entity executor = ctx.getSource().getExecutor();
                            if (executor instanceof Player player) {
                                // Example: /mcc perf lobby patch-limit passes "patch-limit".
                                instance.debugSetting(player, "perf", ctx.getArgument("screen", Screen.class), "patch-limit");
                                return 1;
                            }
                            throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                        })
                        .then(Commands.argument("value", StringArgumentType.greedyString())
                            .executes(ctx -> {
                                // Value under perf patch-limit.
                                Entity executor = ctx.getSource().getExecutor();
                                if (executor instanceof Player player) {
                                    // Example: /mcc perf lobby patch-limit 20 passes "20".
                                    instance.debugValue(player, "perf", ctx.getArgument("screen", Screen.class), "patch-limit", StringArgumentType.getString(ctx, "value"));
                                    return 1;
                                }
                                throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                            })
                        )
                    )
                    .then(Commands.literal("mpl")
                        .executes(ctx -> {
                            // mpl under perf.
                            Entity executor = ctx.getSource().getExecutor();
                            if (executor instanceof Player player) {
                                // Example: /mcc perf lobby mpl passes "mpl".
                                instance.debugSetting(player, "perf", ctx.getArgument("screen", Screen.class), "mpl");
                                return 1;
                            }
                            throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                        })
                        .then(Commands.argument("value", StringArgumentType.greedyString())
                            .executes(ctx -> {
                                // Value under perf mpl.
                                Entity executor = ctx.getSource().getExecutor();
                                if (executor instanceof Player player) {
                                    // Example: /mcc perf lobby mpl 7 passes "7".
                                    instance.debugValue(player, "perf", ctx.getArgument("screen", Screen.class), "mpl", StringArgumentType.getString(ctx, "value"));
                                    return 1;
                                }
                                throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                            })
                        )
                    )
                    .then(Commands.literal("et")
                        .executes(ctx -> {
                            // et under perf.
                            Entity executor = ctx.getSource().getExecutor();
                            if (executor instanceof Player player) {
                                // Example: /mcc perf lobby et passes "et".
                                instance.debugSetting(player, "perf", ctx.getArgument("screen", Screen.class), "et");
                                return 1;
                            }
                            throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                        })
                        .then(Commands.argument("value", StringArgumentType.greedyString())
                            .executes(ctx -> {
                                // Value under perf et.
                                Entity executor = ctx.getSource().getExecutor();
                                if (executor instanceof Player player) {
                                    // Example: /mcc perf lobby et 1 passes "1".
                                    instance.debugValue(player, "perf", ctx.getArgument("screen", Screen.class), "et", StringArgumentType.getString(ctx, "value"));
                                    return 1;
                                }
                                throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                            })
                        )
                    )
                    .then(Commands.literal("min-patch-area")
                        .executes(ctx -> {
                            // min-patch-area under perf.
                            Entity executor = ctx.getSource().getExecutor();
                            if (executor instanceof Player player) {
                                // Example: /mcc perf lobby min-patch-area passes the hyphenated
                                // name.
                                instance.debugSetting(player, "perf", ctx.getArgument("screen", Screen.class), "min-patch-area");
                                return 1;
                            }
                            throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                        })
                        .then(Commands.argument("value", StringArgumentType.greedyString())
                            .executes(ctx -> {
                                // Value under perf min-patch-area.
                                Entity executor = ctx.getSource().getExecutor();
                                if (executor instanceof Player player) {
                                    // Example: /mcc perf lobby min-patch-area 2 passes "2".
                                    instance.debugValue(player, "perf", ctx.getArgument("screen", Screen.class), "min-patch-area", StringArgumentType.getString(ctx, "value"));
                                    return 1;
                                }
                                throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                            })
                        )
                    )
                    .then(Commands.literal("dither-mode")
                        .executes(ctx -> {
                            // dither-mode under perf.
                            Entity executor = ctx.getSource().getExecutor();
                            if (executor instanceof Player player) {
                                // Example: /mcc perf lobby dither-mode passes "dither-mode".
                                instance.debugSetting(player, "perf", ctx.getArgument("screen", Screen.class), "dither-mode");
                                return 1;
                            }
                            throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                        })
                        .then(Commands.argument("value", StringArgumentType.greedyString())
                            .executes(ctx -> {
                                // Value under perf dither-mode.
                                Entity executor = ctx.getSource().getExecutor();
                                if (executor instanceof Player player) {
                                    // Example: /mcc perf lobby dither-mode ordered passes
                                    // "ordered" as plain text.
                                    instance.debugValue(player, "perf", ctx.getArgument("screen", Screen.class), "dither-mode", StringArgumentType.getString(ctx, "value"));
                                    return 1;
                                }
                                throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                            })
                        )
                    )
                    .then(Commands.literal("patch-block-size")
                        .executes(ctx -> {
                            // patch-block-size under perf.
                            Entity executor = ctx.getSource().getExecutor();
                            if (executor instanceof Player player) {
                                // Example: /mcc perf lobby patch-block-size passes
                                // "patch-block-size".
                                instance.debugSetting(player, "perf", ctx.getArgument("screen", Screen.class), "patch-block-size");
                                return 1;
                            }
                            throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                        })
                        .then(Commands.argument("value", StringArgumentType.greedyString())
                            .executes(ctx -> {
                                // Value under perf patch-block-size.
                                Entity executor = ctx.getSource().getExecutor();
                                if (executor instanceof Player player) {
                                    // Example: /mcc perf lobby patch-block-size 16 passes "16".
                                    instance.debugValue(player, "perf", ctx.getArgument("screen", Screen.class), "patch-block-size", StringArgumentType.getString(ctx, "value"));
                                    return 1;
                                }
                                throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                            })
                        )
                    )
                    .then(Commands.literal("error-diffusion")
                        .executes(ctx -> {
                            // error-diffusion under perf.
                            Entity executor = ctx.getSource().getExecutor();
                            if (executor instanceof Player player) {
                                // Example: /mcc perf lobby error-diffusion passes
                                // "error-diffusion".
                                instance.debugSetting(player, "perf", ctx.getArgument("screen", Screen.class), "error-diffusion");
                                return 1;
                            }
                            throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                        })
                        .then(Commands.argument("value", StringArgumentType.greedyString())
                            .executes(ctx -> {
                                // Value under perf error-diffusion.
                                Entity executor = ctx.getSource().getExecutor();
                                if (executor instanceof Player player) {
                                    // Example: /mcc perf lobby error-diffusion off passes "off".
                                    instance.debugValue(player, "perf", ctx.getArgument("screen", Screen.class), "error-diffusion", StringArgumentType.getString(ctx, "value"));
                                    return 1;
                                }
                                throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                            })
                        )
                    )
                    .then(Commands.literal("threshold")
                        .executes(ctx -> {
                            // threshold under perf.
                            Entity executor = ctx.getSource().getExecutor();
                            if (executor instanceof Player player) {
                                // Example: /mcc perf lobby threshold passes "threshold".
                                instance.debugSetting(player, "perf", ctx.getArgument("screen", Screen.class), "threshold");
                                return 1;
                            }
                            throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                        })
                        .then(Commands.argument("value", StringArgumentType.greedyString())
                            .executes(ctx -> {
                                // Value under perf threshold.
                                Entity executor = ctx.getSource().getExecutor();
                                if (executor instanceof Player player) {
                                    // Example: /mcc perf lobby threshold 30 passes "30".
                                    instance.debugValue(player, "perf", ctx.getArgument("screen", Screen.class), "threshold", StringArgumentType.getString(ctx, "value"));
                                    return 1;
                                }
                                throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                            })
                        )
                    )
                    .then(Commands.literal("error-threshold")
                        .executes(ctx -> {
                            // error-threshold under perf.
                            Entity executor = ctx.getSource().getExecutor();
                            if (executor instanceof Player player) {
                                // Example: /mcc perf lobby error-threshold passes
                                // "error-threshold".
                                instance.debugSetting(player, "perf", ctx.getArgument("screen", Screen.class), "error-threshold");
                                return 1;
                            }
                            throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                        })
                        .then(Commands.argument("value", StringArgumentType.greedyString())
                            .executes(ctx -> {
                                // Value under perf error-threshold.
                                Entity executor = ctx.getSource().getExecutor();
                                if (executor instanceof Player player) {
                                    // Example: /mcc perf lobby error-threshold 5 passes "5".
                                    instance.debugValue(player, "perf", ctx.getArgument("screen", Screen.class), "error-threshold", StringArgumentType.getString(ctx, "value"));
                                    return 1;
                                }
                                throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                            })
                        )
                    )
                    .then(Commands.literal("mode")
                        .executes(ctx -> {
                            // mode under perf.
                            Entity executor = ctx.getSource().getExecutor();
                            if (executor instanceof Player player) {
                                // Example: /mcc perf lobby mode passes "mode".
                                instance.debugSetting(player, "perf", ctx.getArgument("screen", Screen.class), "mode");
                                return 1;
                            }
                            throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                        })
                        .then(Commands.argument("value", StringArgumentType.greedyString())
                            .executes(ctx -> {
                                // Value under perf mode.
                                Entity executor = ctx.getSource().getExecutor();
                                if (executor instanceof Player player) {
                                    // Example: /mcc perf lobby mode slow passes "slow".
                                    instance.debugValue(player, "perf", ctx.getArgument("screen", Screen.class), "mode", StringArgumentType.getString(ctx, "value"));
                                    return 1;
                                }
                                throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                            })
                        )
                    )
                    .then(Commands.literal("patch-mode")
                        .executes(ctx -> {
                            // patch-mode under perf.
                            Entity executor = ctx.getSource().getExecutor();
                            if (executor instanceof Player player) {
                                // Example: /mcc perf lobby patch-mode passes "patch-mode".
                                instance.debugSetting(player, "perf", ctx.getArgument("screen", Screen.class), "patch-mode");
                                return 1;
                            }
                            throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                        })
                        .then(Commands.argument("value", StringArgumentType.greedyString())
                            .executes(ctx -> {
                                // Value under perf patch-mode.
                                Entity executor = ctx.getSource().getExecutor();
                                if (executor instanceof Player player) {
                                    // Example: /mcc perf lobby patch-mode full passes "full".
                                    instance.debugValue(player, "perf", ctx.getArgument("screen", Screen.class), "patch-mode", StringArgumentType.getString(ctx, "value"));
                                    return 1;
                                }
                                throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                            })
                        )
                    )
                    .then(Commands.literal("pm")
                        .executes(ctx -> {
                            // pm under perf.
                            Entity executor = ctx.getSource().getExecutor();
                            if (executor instanceof Player player) {
                                // Example: /mcc perf lobby pm passes "pm".
                                instance.debugSetting(player, "perf", ctx.getArgument("screen", Screen.class), "pm");
                                return 1;
                            }
                            throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                        })
                        .then(Commands.argument("value", StringArgumentType.greedyString())
                            .executes(ctx -> {
                                // Value under perf pm.
                                Entity executor = ctx.getSource().getExecutor();
                                if (executor instanceof Player player) {
                                    // Example: /mcc perf lobby pm 2 passes "2".
                                    instance.debugValue(player, "perf", ctx.getArgument("screen", Screen.class), "pm", StringArgumentType.getString(ctx, "value"));
                                    return 1;
                                }
                                throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                            })
                        )
                    )
                    .then(Commands.literal("dm")
                        .executes(ctx -> {
                            // dm under perf, the last node of this copy.
                            Entity executor = ctx.getSource().getExecutor();
                            if (executor instanceof Player player) {
                                // Example: /mcc perf lobby dm passes "dm".
                                instance.debugSetting(player, "perf", ctx.getArgument("screen", Screen.class), "dm");
                                return 1;
                            }
                            throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                        })
                        .then(Commands.argument("value", StringArgumentType.greedyString())
                            .executes(ctx -> {
                                // Value under perf dm.
                                Entity executor = ctx.getSource().getExecutor();
                                if (executor instanceof Player player) {
                                    // Example: /mcc perf lobby dm 1 passes "1".
                                    instance.debugValue(player, "perf", ctx.getArgument("screen", Screen.class), "dm", StringArgumentType.getString(ctx, "value"));
                                    return 1;
                                }
                                throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                            })
                        )
                    )
                )
            )
            // ---- METRICS (same sub-tree again) ----
            .then(Commands.literal("metrics")
                .then(Commands.argument("screen", new ScreenArgument())
                    .executes(ctx -> {
                        // metrics is the third copy of the debug subtree and passes "metrics" as
                        // the label. A Player executor is still required throughout.
                        Entity executor = ctx.getSource().getExecutor();
                        if (executor instanceof Player player) {
                            // Example: /mcc metrics lobby calls debug(player, "metrics", <screen
                            // parsed from lobby>).
                            instance.debug(player, "metrics", ctx.getArgument("screen", Screen.class));
                            return 1;
                        }
                        throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                    })
                    .then(Commands.literal("show")
                        .executes(ctx -> {
                            // show under metrics, with no value child.
                            Entity executor = ctx.getSource().getExecutor();
                            if (executor instanceof Player player) {
                                // Example: /mcc metrics lobby show calls debugSetting with
                                // ("metrics", screen, "show").
                                instance.debugSetting(player, "metrics", ctx.getArgument("screen", Screen.class), "show");
                                return 1;
                            }
                            throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                        })
                    )
                    .then(Commands.literal("temp")
                        .executes(ctx -> {
                            // temp under metrics.
                            Entity executor = ctx.getSource().getExecutor();
                            if (executor instanceof Player player) {
                                // Example: /mcc metrics lobby temp passes "temp".
                                instance.debugSetting(player, "metrics", ctx.getArgument("screen", Screen.class), "temp");
                                return 1;
                            }
                            throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                        })
                        .then(Commands.argument("value", StringArgumentType.greedyString())
                            .executes(ctx -> {
                                // Value under metrics temp.
                                Entity executor = ctx.getSource().getExecutor();
                                if (executor instanceof Player player) {
                                    // Example: /mcc metrics lobby temp 1 passes "1".
                                    instance.debugValue(player, "metrics", ctx.getArgument("screen", Screen.class), "temp", StringArgumentType.getString(ctx, "value"));
                                    return 1;
                                }
                                throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                            })
                        )
                    )
                    .then(Commands.literal("patch")
                        .executes(ctx -> {
                            // patch under metrics.
                            Entity executor = ctx.getSource().getExecutor();
                            if (executor instanceof Player player) {
                                // Example: /mcc metrics lobby patch passes "patch".
                                instance.debugSetting(player, "metrics", ctx.getArgument("screen", Screen.class), "patch");
                                return 1;
                            }
                            throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                        })
                        .then(Commands.argument("value", StringArgumentType.greedyString())
                            .executes(ctx -> {
                                // Value under metrics patch.
                                Entity executor = ctx.getSource().getExecutor();
                                if (executor instanceof Player player) {
                                    // Example: /mcc metrics lobby patch 10 passes "10".
                                    instance.debugValue(player, "metrics", ctx.getArgument("screen", Screen.class), "patch", StringArgumentType.getString(ctx, "value"));
                                    return 1;
                                }
                                throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                            })
                        )
                    )
                    .then(Commands.literal("pbs")
                        .executes(ctx -> {
                            // pbs under metrics.
                            Entity executor = ctx.getSource().getExecutor();
                            if (executor instanceof Player player) {
                                // Example: /mcc metrics lobby pbs passes "pbs".
                                instance.debugSetting(player, "metrics", ctx.getArgument("screen", Screen.class), "pbs");
                                return 1;
                            }
                            throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                        })
                        .then(Commands.argument("value", StringArgumentType.greedyString())
                            .executes(ctx -> {
                                // Value under metrics pbs.
                                Entity executor = ctx.getSource().getExecutor();
                                if (executor instanceof Player player) {
                                    // Example: /mcc metrics lobby pbs 2 passes "2".
                                    instance.debugValue(player, "metrics", ctx.getArgument("screen", Screen.class), "pbs", StringArgumentType.getString(ctx, "value"));
                                    return 1;
                                }
                                throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                            })
                        )
                    )
                    .then(Commands.literal("fut")
                        .executes(ctx -> {
                            // fut under metrics.
                            Entity executor = ctx.getSource().getExecutor();
                            if (executor instanceof Player player) {
                                // Example: /mcc metrics lobby fut passes "fut".
                                instance.debugSetting(player, "metrics", ctx.getArgument("screen", Screen.class), "fut");
                                return 1;
                            }
                            throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                        })
                        .then(Commands.argument("value", StringArgumentType.greedyString())
                            .executes(ctx -> {
                                // Value under metrics fut.
                                Entity executor = ctx.getSource().getExecutor();
                                if (executor instanceof Player player) {
                                    // Example: /mcc metrics lobby fut 4 passes "4".
                                    instance.debugValue(player, "metrics", ctx.getArgument("screen", Screen.class), "fut", StringArgumentType.getString(ctx, "value"));
                                    return 1;
                                }
                                throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                            })
                        )
                    )
                    .then(Commands.literal("diffusion")
                        .executes(ctx -> {
                            // diffusion under metrics.
                            Entity executor = ctx.getSource().getExecutor();
                            if (executor instanceof Player player) {
                                // Example: /mcc metrics lobby diffusion passes "diffusion".
                                instance.debugSetting(player, "metrics", ctx.getArgument("screen", Screen.class), "diffusion");
                                return 1;
                            }
                            throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                        })
                        .then(Commands.argument("value", StringArgumentType.greedyString())
                            .executes(ctx -> {
                                // Value under metrics diffusion.
                                Entity executor = ctx.getSource().getExecutor();
                                if (executor instanceof Player player) {
                                    // Example: /mcc metrics lobby diffusion 0.75 passes "0.75".
                                    instance.debugValue(player, "metrics", ctx.getArgument("screen", Screen.class), "diffusion", StringArgumentType.getString(ctx, "value"));
                                    return 1;
                                }
                                throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                            })
                        )
                    )
                    .then(Commands.literal("tt")
                        .executes(ctx -> {
                            // tt under metrics.
                            Entity executor = ctx.getSource().getExecutor();
                            if (executor instanceof Player player) {
                                // Example: /mcc metrics lobby tt passes "tt".
                                instance.debugSetting(player, "metrics", ctx.getArgument("screen", Screen.class), "tt");
                                return 1;
                            }
                            throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                        })
                        .then(Commands.argument("value", StringArgumentType.greedyString())
                            .executes(ctx -> {
                                // Value under metrics tt.
                                Entity executor = ctx.getSource().getExecutor();
                                if (executor instanceof Player player) {
                                    // Example: /mcc metrics lobby tt 12 passes "12".
                                    instance.debugValue(player, "metrics", ctx.getArgument("screen", Screen.class), "tt", StringArgumentType.getString(ctx, "value"));
                                    return 1;
                                }
                                throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                            })
                        )
                    )
                    .then(Commands.literal("full-update-threshold")
                        .executes(ctx -> {
                            // full-update-threshold under metrics.
                            Entity executor = ctx.getSource().getExecutor();
                            if (executor instanceof Player player) {
                                // Example: /mcc metrics lobby full-update-threshold passes the
                                // hyphenated name.
                                instance.debugSetting(player, "metrics", ctx.getArgument("screen", Screen.class), "full-update-threshold");
                                return 1;
                            }
                            throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                        })
                        .then(Commands.argument("value", StringArgumentType.greedyString())
                            .executes(ctx -> {
                                // Value under metrics full-update-threshold.
                                Entity executor = ctx.getSource().getExecutor();
                                if (executor instanceof Player player) {
                                    // Example: /mcc metrics lobby full-update-threshold 60 passes
                                    // "60".
                                    instance.debugValue(player, "metrics", ctx.getArgument("screen", Screen.class), "full-update-threshold", StringArgumentType.getString(ctx, "value"));
                                    return 1;
                                }
                                throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                            })
                        )
                    )
                    .then(Commands.literal("ed")
                        .executes(ctx -> {
                            // ed under metrics.
                            Entity executor = ctx.getSource().getExecutor();
                            if (executor instanceof Player player) {
                                // Example: /mcc metrics lobby ed passes "ed".
                                instance.debugSetting(player, "metrics", ctx.getArgument("screen", Screen.class), "ed");
                                return 1;
                            }
                            throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                        })
                        .then(Commands.argument("value", StringArgumentType.greedyString())
                            .executes(ctx -> {
                                // Value under metrics ed.
                                Entity executor = ctx.getSource().getExecutor();
                                if (executor instanceof Player player) {
                                    // Example: /mcc metrics lobby ed 3 passes "3".
                                    instance.debugValue(player, "metrics", ctx.getArgument("screen", Screen.class), "ed", StringArgumentType.getString(ctx, "value"));
                                    return 1;
                                }
                                throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                            })
                        )
                    )
                    .then(Commands.literal("status")
                        .executes(ctx -> {
                            // status under metrics, with no value child.
                            Entity executor = ctx.getSource().getExecutor();
                            if (executor instanceof Player player) {
                                // Example: /mcc metrics lobby status calls debugSetting with
                                // ("metrics", screen, "status").
                                instance.debugSetting(player, "metrics", ctx.getArgument("screen", Screen.class), "status");
                                return 1;
                            }
                            throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                        })
                    )
                    .then(Commands.literal("max-patches")
                        .executes(ctx -> {
                            // max-patches under metrics.
                            Entity executor = ctx.getSource().getExecutor();
                            if (executor instanceof Player player) {
                                // Example: /mcc metrics lobby max-patches passes "max-patches".
                                instance.debugSetting(player, "metrics", ctx.getArgument("screen", Screen.class), "max-patches");
                                return 1;
                            }
                            throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                        })
                        .then(Commands.argument("value", StringArgumentType.greedyString())
                            .executes(ctx -> {
                                // Value under metrics max-patches.
                                Entity executor = ctx.getSource().getExecutor();
                                if (executor instanceof Player player) {
                                    // Example: /mcc metrics lobby max-patches 256 passes "256".
                                    instance.debugValue(player, "metrics", ctx.getArgument("screen", Screen.class), "max-patches", StringArgumentType.getString(ctx, "value"));
                                    return 1;
                                }
                                throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                            })
                        )
                    )
                    .then(Commands.literal("mpa")
                        .executes(ctx -> {
                            // mpa under metrics.
                            Entity executor = ctx.getSource().getExecutor();
                            if (executor instanceof Player player) {
                                // Example: /mcc metrics lobby mpa passes "mpa".
                                instance.debugSetting(player, "metrics", ctx.getArgument("screen", Screen.class), "mpa");
                                return 1;
                            }
                            throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                        })
                        .then(Commands.argument("value", StringArgumentType.greedyString())
                            .executes(ctx -> {
                                // Value under metrics mpa.
                                Entity executor = ctx.getSource().getExecutor();
                                if (executor instanceof Player player) {
                                    // Example: /mcc metrics lobby mpa 11 passes "11".
                                    instance.debugValue(player, "metrics", ctx.getArgument("screen", Screen.class), "mpa", StringArgumentType.getString(ctx, "value"));
                                    return 1;
                                }
                                throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                            })
                        )
                    )
                    .then(Commands.literal("temporal-threshold")
                        .executes(ctx -> {
                            // temporal-threshold under metrics.
                            Entity executor = ctx.getSource().getExecutor();
                            if (executor instanceof Player player) {
                                // Example: /mcc metrics lobby temporal-threshold passes the
                                // hyphenated name.
                                instance.debugSetting(player, "metrics", ctx.getArgument("screen", Screen.class), "temporal-threshold");
                                return 1;
                            }
                            throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                        })
                        .then(Commands.argument("value", StringArgumentType.greedyString())
                            .executes(ctx -> {
                                // Value under metrics temporal-threshold.
                                Entity executor = ctx.getSource().getExecutor();
                                if (executor instanceof Player player) {
                                    // Example: /mcc metrics lobby temporal-threshold 8 passes "8".
                                    instance.debugValue(player, "metrics", ctx.getArgument("screen", Screen.class), "temporal-threshold", StringArgumentType.getString(ctx, "value"));
                                    return 1;
                                }
                                throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                            })
                        )
                    )
                    .then(Commands.literal("temporal")
                        .executes(ctx -> {
                            // temporal under metrics.
                            Entity executor = ctx.getSource().getExecutor();
                            if (executor instanceof Player player) {
                                // Example: /mcc metrics lobby temporal passes "temporal".
                                instance.debugSetting(player, "metrics", ctx.getArgument("screen", Screen.class), "temporal");
                                return 1;
                            }
                            throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                        })
                        .then(Commands.argument("value", StringArgumentType.greedyString())
                            .executes(ctx -> {
                                // Value under metrics temporal.
                                Entity executor = ctx.getSource().getExecutor();
                                if (executor instanceof Player player) {
                                    // Example: /mcc metrics lobby temporal on passes "on".
                                    instance.debugValue(player, "metrics", ctx.getArgument("screen", Screen.class), "temporal", StringArgumentType.getString(ctx, "value"));
                                    return 1;
                                }
                                throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                            })
                        )
                    )
                    .then(Commands.literal("patch-limit")
                        .executes(ctx -> {
                            // patch-limit under metrics.
                            Entity executor = ctx.getSource().getExecutor();
                            if (executor instanceof Player player) {
                                // Example: /mcc metrics lobby patch-limit passes "patch-limit".
                                instance.debugSetting(player, "metrics", ctx.getArgument("screen", Screen.class), "patch-limit");
                                return 1;
                            }
                            throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                        })
                        .then(Commands.argument("value", StringArgumentType.greedyString())
                            .executes(ctx -> {
                                // Value under metrics patch-limit.
                                Entity executor = ctx.getSource().getExecutor();
                                if (executor instanceof Player player) {
                                    // Example: /mcc metrics lobby patch-limit 24 passes "24".
                                    instance.debugValue(player, "metrics", ctx.getArgument("screen", Screen.class), "patch-limit", StringArgumentType.getString(ctx, "value"));
                                    return 1;
                                }
                                throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                            })
                        )
                    )
                    .then(Commands.literal("mpl")
                        .executes(ctx -> {
                            // mpl under metrics.
                            Entity executor = ctx.getSource().getExecutor();
                            if (executor instanceof Player player) {
                                // Example: /mcc metrics lobby mpl passes "mpl".
                                instance.debugSetting(player, "metrics", ctx.getArgument("screen", Screen.class), "mpl");
                                return 1;
                            }
                            throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                        })
                        .then(Commands.argument("value", StringArgumentType.greedyString())
                            .executes(ctx -> {
                                // Value under metrics mpl.
                                Entity executor = ctx.getSource().getExecutor();
                                if (executor instanceof Player player) {
                                    // Example: /mcc metrics lobby mpl 6 passes "6".
                                    instance.debugValue(player, "metrics", ctx.getArgument("screen", Screen.class), "mpl", StringArgumentType.getString(ctx, "value"));
                                    return 1;
                                }
                                throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                            })
                        )
                    )
                    .then(Commands.literal("et")
                        .executes(ctx -> {
                            // et under metrics.
                            Entity executor = ctx.getSource().getExecutor();
                            if (executor instanceof Player player) {
                                // Example: /mcc metrics lobby et passes "et".
                                instance.debugSetting(player, "metrics", ctx.getArgument("screen", Screen.class), "et");
                                return 1;
                            }
                            throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                        })
                        .then(Commands.argument("value", StringArgumentType.greedyString())
                            .executes(ctx -> {
                                // Value under metrics et.
                                Entity executor = ctx.getSource().getExecutor();
                                if (executor instanceof Player player) {
                                    // Example: /mcc metrics lobby et 4 passes "4".
                                    instance.debugValue(player, "metrics", ctx.getArgument("screen", Screen.class), "et", StringArgumentType.getString(ctx, "value"));
                                    return 1;
                                }
                                throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                            })
                        )
                    )
                    .then(Commands.literal("min-patch-area")
                        .executes(ctx -> {
                            // min-patch-area under metrics.
                            Entity executor = ctx.getSource().getExecutor();
                            if (executor instanceof Player player) {
                                // Example: /mcc metrics lobby min-patch-area passes the hyphenated
                                // name.
                                instance.debugSetting(player, "metrics", ctx.getArgument("screen", Screen.class), "min-patch-area");
                                return 1;
                            }
                            throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                        })
                        .then(Commands.argument("value", StringArgumentType.greedyString())
                            .executes(ctx -> {
                                // Value under metrics min-patch-area.
                                Entity executor = ctx.getSource().getExecutor();
                                if (executor instanceof Player player) {
                                    // Example: /mcc metrics lobby min-patch-area 3 passes "3".
                                    instance.debugValue(player, "metrics", ctx.getArgument("screen", Screen.class), "min-patch-area", StringArgumentType.getString(ctx, "value"));
                                    return 1;
                                }
                                throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                            })
                        )
                    )
                    .then(Commands.literal("dither-mode")
                        .executes(ctx -> {
                            // dither-mode under metrics.
                            Entity executor = ctx.getSource().getExecutor();
                            if (executor instanceof Player player) {
                                // Example: /mcc metrics lobby dither-mode passes "dither-mode".
                                instance.debugSetting(player, "metrics", ctx.getArgument("screen", Screen.class), "dither-mode");
                                return 1;
                            }
                            throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                        })
                        .then(Commands.argument("value", StringArgumentType.greedyString())
                            .executes(ctx -> {
                                // Value under metrics dither-mode.
                                Entity executor = ctx.getSource().getExecutor();
                                if (executor instanceof Player player) {
                                    // Example: /mcc metrics lobby dither-mode auto passes "auto".
                                    instance.debugValue(player, "metrics", ctx.getArgument("screen", Screen.class), "dither-mode", StringArgumentType.getString(ctx, "value"));
                                    return 1;
                                }
                                throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                            })
                        )
                    )
                    .then(Commands.literal("patch-block-size")
                        .executes(ctx -> {
                            // patch-block-size under metrics.
                            Entity executor = ctx.getSource().getExecutor();
                            if (executor instanceof Player player) {
                                // Example: /mcc metrics lobby patch-block-size passes
                                // "patch-block-size".
                                instance.debugSetting(player, "metrics", ctx.getArgument("screen", Screen.class), "patch-block-size");
                                return 1;
                            }
                            throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                        })
                        .then(Commands.argument("value", StringArgumentType.greedyString())
                            .executes(ctx -> {
                                // Value under metrics patch-block-size.
                                Entity executor = ctx.getSource().getExecutor();
                                if (executor instanceof Player player) {
                                    // Example: /mcc metrics lobby patch-block-size 4 passes "4".
                                    instance.debugValue(player, "metrics", ctx.getArgument("screen", Screen.class), "patch-block-size", StringArgumentType.getString(ctx, "value"));
                                    return 1;
                                }
                                throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                            })
                        )
                    )
                    .then(Commands.literal("error-diffusion")
                        .executes(ctx -> {
                            // error-diffusion under metrics.
                            Entity executor = ctx.getSource().getExecutor();
                            if (executor instanceof Player player) {
                                // Example: /mcc metrics lobby error-diffusion passes
                                // "error-diffusion".
                                instance.debugSetting(player, "metrics", ctx.getArgument("screen", Screen.class), "error-diffusion");
                                return 1;
                            }
                            throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                        })
                        .then(Commands.argument("value", StringArgumentType.greedyString())
                            .executes(ctx -> {
                                // Value under metrics error-diffusion.
                                Entity executor = ctx.getSource().getExecutor();
                                if (executor instanceof Player player) {
                                    // Example: /mcc metrics lobby error-diffusion on passes "on".
                                    instance.debugValue(player, "metrics", ctx.getArgument("screen", Screen.class), "error-diffusion", StringArgumentType.getString(ctx, "value"));
                                    return 1;
                                }
                                throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                            })
                        )
                    )
                    .then(Commands.literal("threshold")
                        .executes(ctx -> {
                            // threshold under metrics.
                            Entity executor = ctx.getSource().getExecutor();
                            if (executor instanceof Player player) {
                                // Example: /mcc metrics lobby threshold passes "threshold".
                                instance.debugSetting(player, "metrics", ctx.getArgument("screen", Screen.class), "threshold");
                                return 1;
                            }
                            throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                        })
                        .then(Commands.argument("value", StringArgumentType.greedyString())
                            .executes(ctx -> {
                                // Value under metrics threshold.
                                Entity executor = ctx.getSource().getExecutor();
                                if (executor instanceof Player player) {
                                    // Example: /mcc metrics lobby threshold 18 passes "18".
                                    instance.debugValue(player, "metrics", ctx.getArgument("screen", Screen.class), "threshold", StringArgumentType.getString(ctx, "value"));
                                    return 1;
                                }
                                throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                            })
                        )
                    )
                    .then(Commands.literal("error-threshold")
                        .executes(ctx -> {
                            // error-threshold under metrics.
                            Entity executor = ctx.getSource().getExecutor();
                            if (executor instanceof Player player) {
                                // Example: /mcc metrics lobby error-threshold passes
                                // "error-threshold".
                                instance.debugSetting(player, "metrics", ctx.getArgument("screen", Screen.class), "error-threshold");
                                return 1;
                            }
                            throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                        })
                        .then(Commands.argument("value", StringArgumentType.greedyString())
                            .executes(ctx -> {
                                // Value under metrics error-threshold.
                                Entity executor = ctx.getSource().getExecutor();
                                if (executor instanceof Player player) {
                                    // Example: /mcc metrics lobby error-threshold 9 passes "9".
                                    instance.debugValue(player, "metrics", ctx.getArgument("screen", Screen.class), "error-threshold", StringArgumentType.getString(ctx, "value"));
                                    return 1;
                                }
                                throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                            })
                        )
                    )
                    .then(Commands.literal("mode")
                        .executes(ctx -> {
                            // mode under metrics.
                            Entity executor = ctx.getSource().getExecutor();
                            if (executor instanceof Player player) {
                                // Example: /mcc metrics lobby mode passes "mode".
                                instance.debugSetting(player, "metrics", ctx.getArgument("screen", Screen.class), "mode");
                                return 1;
                            }
                            throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                        })
                        .then(Commands.argument("value", StringArgumentType.greedyString())
                            .executes(ctx -> {
                                // Value under metrics mode.
                                Entity executor = ctx.getSource().getExecutor();
                                if (executor instanceof Player player) {
                                    // Example: /mcc metrics lobby mode fast passes "fast".
                                    instance.debugValue(player, "metrics", ctx.getArgument("screen", Screen.class), "mode", StringArgumentType.getString(ctx, "value"));
                                    return 1;
                                }
                                throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                            })
                        )
                    )
                    .then(Commands.literal("patch-mode")
                        .executes(ctx -> {
                            // patch-mode under metrics.
                            Entity executor = ctx.getSource().getExecutor();
                            if (executor instanceof Player player) {
                                // Example: /mcc metrics lobby patch-mode passes "patch-mode".
                                instance.debugSetting(player, "metrics", ctx.getArgument("screen", Screen.class), "patch-mode");
                                return 1;
                            }
                            throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                        })
                        .then(Commands.argument("value", StringArgumentType.greedyString())
                            .executes(ctx -> {
                                // Value under metrics patch-mode.
                                Entity executor = ctx.getSource().getExecutor();
                                if (executor instanceof Player player) {
                                    // Example: /mcc metrics lobby patch-mode auto passes "auto".
                                    instance.debugValue(player, "metrics", ctx.getArgument("screen", Screen.class), "patch-mode", StringArgumentType.getString(ctx, "value"));
                                    return 1;
                                }
                                throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                            })
                        )
                    )
                    .then(Commands.literal("pm")
                        .executes(ctx -> {
                            // pm under metrics.
                            Entity executor = ctx.getSource().getExecutor();
                            if (executor instanceof Player player) {
                                // Example: /mcc metrics lobby pm passes "pm".
                                instance.debugSetting(player, "metrics", ctx.getArgument("screen", Screen.class), "pm");
                                return 1;
                            }
                            throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                        })
                        .then(Commands.argument("value", StringArgumentType.greedyString())
                            .executes(ctx -> {
                                // Value under metrics pm.
                                Entity executor = ctx.getSource().getExecutor();
                                if (executor instanceof Player player) {
                                    // Example: /mcc metrics lobby pm 3 passes "3".
                                    instance.debugValue(player, "metrics", ctx.getArgument("screen", Screen.class), "pm", StringArgumentType.getString(ctx, "value"));
                                    return 1;
                                }
                                throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                            })
                        )
                    )
                    .then(Commands.literal("dm")
                        .executes(ctx -> {
                            // dm under metrics, the last node of the three copies of the debug
                            // subtree.
                            Entity executor = ctx.getSource().getExecutor();
                            if (executor instanceof Player player) {
                                // Example: /mcc metrics lobby dm passes "dm".
                                instance.debugSetting(player, "metrics", ctx.getArgument("screen", Screen.class), "dm");
                                return 1;
                            }
                            throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                        })
                        .then(Commands.argument("value", StringArgumentType.greedyString())
                            .executes(ctx -> {
                                // Value under metrics dm.
                                Entity executor = ctx.getSource().getExecutor();
                                if (executor instanceof Player player) {
                                    // Example: /mcc metrics lobby dm 2 passes "2".
                                    instance.debugValue(player, "metrics", ctx.getArgument("screen", Screen.class), "dm", StringArgumentType.getString(ctx, "value"));
                                    return 1;
                                }
                                throw new SimpleCommandExceptionType(new LiteralMessage("This command requires a Player executor!")).create();
                            })
                        )
                    )
                )
            )
            // quality aliases: quality, q, preset
            .then(Commands.literal("quality")
                .then(Commands.argument("screen", new ScreenArgument())
                    .executes(ctx -> {
                        // The quality branches pass the sender with no Player check. quality
                        // <screen> alone calls quality, and the fixed words below it choose the
                        // show, high, balanced or performance method.
                        instance.quality(ctx.getSource().getSender(), "quality", ctx.getArgument("screen", Screen.class));
                        return 1;
                    })
                    .then(Commands.literal("status")
                        .executes(ctx -> {
                            // status and show both reach qualityShow. The last label records which
                            // word was typed.
                            instance.qualityShow(ctx.getSource().getSender(), "quality", ctx.getArgument("screen", Screen.class), "status");
                            return 1;
                        })
                    )
                    .then(Commands.literal("show")
                        .executes(ctx -> {
                            // Example: /mcc quality lobby show calls qualityShow(sender,
                            // "quality", screen, "show").
                            instance.qualityShow(ctx.getSource().getSender(), "quality", ctx.getArgument("screen", Screen.class), "show");
                            return 1;
                        })
                    )
                    .then(Commands.literal("quality")
                        .executes(ctx -> {
                            // The inner literal quality maps to qualityHigh, the same method as
                            // high, so /mcc quality lobby quality and /mcc quality lobby high
                            // reach one method with different labels.
                            instance.qualityHigh(ctx.getSource().getSender(), "quality", ctx.getArgument("screen", Screen.class), "quality");
                            return 1;
                        })
                    )
                    .then(Commands.literal("high")
                        .executes(ctx -> {
                            // Example: /mcc quality lobby high calls qualityHigh with "high" as
                            // the last label.
                            instance.qualityHigh(ctx.getSource().getSender(), "quality", ctx.getArgument("screen", Screen.class), "high");
                            return 1;
                        })
                    )
                    .then(Commands.literal("balanced")
                        .executes(ctx -> {
                            // Example: /mcc quality lobby balanced calls qualityBalanced(sender,
                            // "quality", screen, "balanced").
                            instance.qualityBalanced(ctx.getSource().getSender(), "quality", ctx.getArgument("screen", Screen.class), "balanced");
                            return 1;
                        })
                    )
                    .then(Commands.literal("performance")
                        .executes(ctx -> {
                            // Example: /mcc quality lobby performance calls qualityPerformance
                            // with "performance".
                            instance.qualityPerformance(ctx.getSource().getSender(), "quality", ctx.getArgument("screen", Screen.class), "performance");
                            return 1;
                        })
                    )
                )
            )
            .then(Commands.literal("q")
                .then(Commands.argument("screen", new ScreenArgument())
                    .executes(ctx -> {
                        // q is a short alias with the same children as quality. Example: /mcc q
                        // lobby calls quality(sender, "q", screen).
                        instance.quality(ctx.getSource().getSender(), "q", ctx.getArgument("screen", Screen.class));
                        return 1;
                    })
                    .then(Commands.literal("status")
                        .executes(ctx -> {
                            // Example: /mcc q lobby status calls qualityShow with ("q", screen,
                            // "status").
                            instance.qualityShow(ctx.getSource().getSender(), "q", ctx.getArgument("screen", Screen.class), "status");
                            return 1;
                        })
                    )
                    .then(Commands.literal("show")
                        .executes(ctx -> {
                            // Example: /mcc q lobby show calls qualityShow with "show".
                            instance.qualityShow(ctx.getSource().getSender(), "q", ctx.getArgument("screen", Screen.class), "show");
                            return 1;
                        })
                    )
                    .then(Commands.literal("quality")
                        .executes(ctx -> {
                            // Here too the word quality selects qualityHigh. Example: /mcc q lobby
                            // quality passes ("q", screen, "quality").
                            instance.qualityHigh(ctx.getSource().getSender(), "q", ctx.getArgument("screen", Screen.class), "quality");
                            return 1;
                        })
                    )
                    .then(Commands.literal("high")
                        .executes(ctx -> {
                            // Example: /mcc q lobby high passes ("q", screen, "high").
                            instance.qualityHigh(ctx.getSource().getSender(), "q", ctx.getArgument("screen", Screen.class), "high");
                            return 1;
                        })
                    )
                    .then(Commands.literal("balanced")
                        .executes(ctx -> {
                            // Example: /mcc q lobby balanced calls qualityBalanced with the label
                            // "q".
                            instance.qualityBalanced(ctx.getSource().getSender(), "q", ctx.getArgument("screen", Screen.class), "balanced");
                            return 1;
                        })
                    )
                    .then(Commands.literal("performance")
                        .executes(ctx -> {
                            // Example: /mcc q lobby performance calls qualityPerformance with the
                            // label "q".
                            instance.qualityPerformance(ctx.getSource().getSender(), "q", ctx.getArgument("screen", Screen.class), "performance");
                            return 1;
                        })
                    )
                )
            )
            .then(Commands.literal("preset")
                .then(Commands.argument("screen", new ScreenArgument())
                    .executes(ctx -> {
                        // preset is the third quality alias. Example: /mcc preset lobby calls
                        // quality(sender, "preset", screen).
                        instance.quality(ctx.getSource().getSender(), "preset", ctx.getArgument("screen", Screen.class));
                        return 1;
                    })
                    .then(Commands.literal("status")
                        .executes(ctx -> {
                            // Example: /mcc preset lobby status calls qualityShow with "status".
                            instance.qualityShow(ctx.getSource().getSender(), "preset", ctx.getArgument("screen", Screen.class), "status");
                            return 1;
                        })
                    )
                    .then(Commands.literal("show")
                        .executes(ctx -> {
                            // Example: /mcc preset lobby show calls qualityShow with "show".
                            instance.qualityShow(ctx.getSource().getSender(), "preset", ctx.getArgument("screen", Screen.class), "show");
                            return 1;
                        })
                    )
                    .then(Commands.literal("quality")
                        .executes(ctx -> {
                            // Example: /mcc preset lobby quality calls qualityHigh with the last
                            // label "quality".
                            instance.qualityHigh(ctx.getSource().getSender(), "preset", ctx.getArgument("screen", Screen.class), "quality");
                            return 1;
                        })
                    )
                    .then(Commands.literal("high")
                        .executes(ctx -> {
                            // Example: /mcc preset lobby high calls qualityHigh with "high".
                            instance.qualityHigh(ctx.getSource().getSender(), "preset", ctx.getArgument("screen", Screen.class), "high");
                            return 1;
                        })
                    )
                    .then(Commands.literal("balanced")
                        .executes(ctx -> {
                            // Example: /mcc preset lobby balanced calls qualityBalanced(sender,
                            // "preset", screen, "balanced").
                            instance.qualityBalanced(ctx.getSource().getSender(), "preset", ctx.getArgument("screen", Screen.class), "balanced");
                            return 1;
                        })
                    )
                    .then(Commands.literal("performance")
                        .executes(ctx -> {
                            // Example: /mcc preset lobby performance calls qualityPerformance with
                            // "performance".
                            instance.qualityPerformance(ctx.getSource().getSender(), "preset", ctx.getArgument("screen", Screen.class), "performance");
                            return 1;
                        })
                    )
                )
            )
            // reload
            .then(Commands.literal("reload").executes(ctx -> {
                // reload takes no arguments and passes the sender, so the console can run /mcc
                // reload. It is the last child added before build().
                instance.reload(ctx.getSource().getSender(), "reload");
                return 1;
            }))
            .build();
    }

    /**
     * The constructor is private, so no code outside this class can call it. Declaring
     * IllegalAccessException lets it throw a checked exception, which makes a reflective attempt
     * at instantiation fail.
     */
    private MCCCommandBrigadier() throws IllegalAccessException {
        // The message is carried by the exception, so a caller that reaches this constructor
        // through reflection sees why it failed.
        throw new IllegalAccessException("This class cannot be instantiated.");
    }
}
