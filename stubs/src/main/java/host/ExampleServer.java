/*
 * Stand-in for the hosts' own part in play: NeoForge constructing the mod, a Minecraft server with
 * one level and its console, CC: Tweaked creating each computer's APIs and calling their Lua
 * functions, and Sable assembling and moving crafts. main reads one action a line from standard
 * input and prints what comes back; the tests drive the same class.
 */
package host;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import dan200.computercraft.api.ComputerCraftAPI;
import dan200.computercraft.api.lua.IComputerSystem;
import dan200.computercraft.api.lua.ILuaAPI;
import dan200.computercraft.api.lua.LuaException;
import dan200.computercraft.api.lua.LuaFunction;

import dev.norrevex.sableflightloader.SableFlightSupport;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

public final class ExampleServer {
    /** NeoForge constructs the mod once per game; each server started after that shares it. */
    public static final ModContainer CONTAINER = new ModContainer();
    static { new SableFlightSupport(CONTAINER); }

    public final MinecraftServer server = new MinecraftServer();
    public final ServerLevel level = new ServerLevel(server, ResourceLocation.fromNamespaceAndPath("minecraft", "overworld"));
    public final ServerSubLevelContainer sable = SubLevelContainer.getContainer(level);
    public final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    public final Map<String, ServerSubLevel> crafts = new HashMap<>();
    public final Map<Integer, Computer> computers = new HashMap<>();
    /** The server config file: entries set by config, every other value at its default. */
    private final Map<String, String> configFile = new HashMap<>();
    private final Consumer<String> out;

    public ExampleServer(Consumer<String> out) {
        this.out = out;
        config().load(configFile);
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
    }

    public static void main(String[] args) throws IOException {
        ExampleServer host = new ExampleServer(System.out::println);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null;) {
            System.out.println("> " + line);
            host.run(line);
        }
    }

    public static ModConfigSpec config() { return CONTAINER.configs.get(ModConfig.Type.SERVER); }

    public void run(String line) {
        String[] w = line.trim().split("\\s+");
        try {
            switch (w[0]) {
                case "" -> {}
                case "craft" -> craft(w);
                case "computer" -> computer(w);
                case "lua" -> out.accept(format(computers.get(Integer.parseInt(w[1])).call(w[2])));
                case "tick" -> {
                    for (int i = w.length > 1 ? Integer.parseInt(w[1]) : 1; i > 0; i--) server.tick();
                    out.accept("game time " + level.getGameTime());
                }
                case "config" -> config(w[1], w[2]);
                case "player" -> command(line.trim().substring(6).trim().substring(1), 0);
                case "tickets" -> {
                    sable.collectForceLoadTickets().forEach((ship, tickets) -> tickets.forEach(ticket ->
                        out.accept("sable ticket " + ship.getUniqueId() + " " + ticket.type() + " " + ticket.key())));
                    out.accept("terrain ticket centres " + level.getChunkSource().regionTicketCentres());
                }
                case "stop" -> NeoForge.EVENT_BUS.post(new ServerStoppingEvent(server));
                case "start" -> NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
                default -> {
                    if (!w[0].startsWith("/")) throw new IllegalArgumentException("unknown action " + w[0]);
                    command(line.trim().substring(1), 4);
                }
            }
        } catch (LuaException | CommandSyntaxException ex) {
            out.accept(ex.getMessage());
        } catch (RuntimeException ex) {
            out.accept("bad action: " + ex);
        }
    }

    public void config(String path, String value) {
        if (!config().values.containsKey(path)) throw new IllegalArgumentException("no config value " + path);
        configFile.put(path, value);
        config().load(configFile);
        out.accept("config " + path + " = " + config().values.get(path).get());
    }

    /** craft NAME minX minY minZ maxX maxY maxZ [vx vy vz [wx wy wz [qx qy qz qw]]], or craft NAME remove. */
    private void craft(String[] w) {
        if (w[2].equals("remove")) {
            ServerSubLevel ship = crafts.remove(w[1]);
            ship.removed = true; sable.subLevels.remove(ship);
            out.accept("craft " + w[1] + " removed");
            return;
        }
        double[] d = Arrays.stream(w, 2, w.length).mapToDouble(Double::parseDouble).toArray();
        ServerSubLevel ship = craft(w[1], d);
        out.accept("craft " + w[1] + " " + ship.getUniqueId());
    }

    /** Assembles or updates a craft: its bounds, then velocities and orientation, zero and identity when left out. */
    public ServerSubLevel craft(String name, double... d) {
        ServerSubLevel ship = crafts.computeIfAbsent(name, key -> {
            ServerSubLevel created = new ServerSubLevel();
            sable.subLevels.add(created);
            return created;
        });
        ship.bounds = new BoundingBox3d(d[0], d[1], d[2], d[3], d[4], d[5]);
        ship.position.set((d[0] + d[3]) / 2, (d[1] + d[4]) / 2, (d[2] + d[5]) / 2);
        ship.linearVelocity.set(at(d, 6), at(d, 7), at(d, 8));
        ship.angularVelocity.set(at(d, 9), at(d, 10), at(d, 11));
        if (d.length >= 16) ship.orientation.set(d[12], d[13], d[14], d[15]); else ship.orientation.identity();
        return ship;
    }
    private static double at(double[] d, int index) { return index < d.length ? d[index] : 0; }

    /** computer ID x y z places and boots it; computer ID move x y z, computer ID shutdown, computer ID boot. */
    private void computer(String[] w) {
        int id = Integer.parseInt(w[1]);
        switch (w[2]) {
            case "move" -> computers.get(id).position = position(w, 3);
            case "shutdown" -> computers.get(id).shutdown();
            case "boot" -> computers.get(id).boot();
            default -> computer(id, position(w, 2).x(), position(w, 2).y(), position(w, 2).z());
        }
        Computer computer = computers.get(id);
        out.accept("computer " + id + " at " + computer.position + (computer.on ? " on" : " off"));
    }
    private static BlockPos position(String[] w, int from) {
        return new BlockPos(Integer.parseInt(w[from]), Integer.parseInt(w[from + 1]), Integer.parseInt(w[from + 2]));
    }

    public Computer computer(int id, int x, int y, int z) {
        Computer computer = new Computer(id, new BlockPos(x, y, z));
        computers.put(id, computer);
        computer.boot();
        return computer;
    }

    public int command(String command, int permission) throws CommandSyntaxException {
        int result = dispatcher.execute(command, new CommandSourceStack(permission, message -> out.accept(message.getString())));
        out.accept("result " + result);
        return result;
    }

    /** Maps with their keys in order, the rest as Java prints them. */
    public static String format(Object value) {
        if (!(value instanceof Map<?, ?> map)) return String.valueOf(value);
        return new TreeMap<>(map).entrySet().stream().map(entry -> entry.getKey() + "=" + format(entry.getValue()))
            .collect(Collectors.joining(", ", "{", "}"));
    }

    /** A computer in the level: CC: Tweaked creates its APIs once and starts them at each boot. */
    public final class Computer implements IComputerSystem {
        private final int id;
        public volatile BlockPos position;
        public final List<ILuaAPI> apis;
        boolean on;

        Computer(int id, BlockPos position) {
            this.id = id; this.position = position;
            apis = ComputerCraftAPI.createAPIs(this);
        }
        @Override public ServerLevel getLevel() { return level; }
        @Override public BlockPos getPosition() { return position; }
        @Override public int getID() { return id; }
        /**
         * Prints the event instead of queuing it, unlike CC: Tweaked, which delivers it to the
         * computer's Lua event queue.
         */
        @Override public void queueEvent(String event, Object... arguments) {
            out.accept("computer " + id + " event " + event + " " + Arrays.stream(arguments).map(String::valueOf).collect(Collectors.joining(" ")));
        }

        /** Boots the computer, rebooting it when it is on. */
        public void boot() {
            if (on) shutdown();
            apis.forEach(ILuaAPI::startup); on = true;
        }
        public void shutdown() { apis.forEach(ILuaAPI::shutdown); on = false; }

        /** Calls flightload.NAME() as CC does: through the @LuaFunction method of that name. */
        public Object call(String function) throws LuaException {
            for (ILuaAPI api : apis) {
                if (!Arrays.asList(api.getNames()).contains("flightload")) continue;
                for (Method method : api.getClass().getMethods()) {
                    if (!method.getName().equals(function) || !method.isAnnotationPresent(LuaFunction.class)) continue;
                    // Invokes the function with no arguments, so only argument-less functions can
                    // be called, unlike CC: Tweaked, which passes the Lua call's arguments.
                    try { return method.invoke(api); }
                    catch (IllegalAccessException ex) { throw new IllegalStateException(ex); }
                    catch (InvocationTargetException ex) {
                        if (ex.getCause() instanceof LuaException lua) throw lua;
                        throw new IllegalStateException(ex.getCause());
                    }
                }
            }
            throw new LuaException("attempt to call nil (flightload." + function + ")");
        }
    }
}
