/*
 * Stand-in for Minecraft's dedicated server: its levels, its tick counter and the tasks handed to
 * it from other threads. tick() is the host's part: it runs one server tick, then NeoForge posts
 * ServerTickEvent.Post.
 */
package net.minecraft.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.server.level.ServerLevel;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public class MinecraftServer {
    private final List<ServerLevel> levels = new ArrayList<>();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private int tickCount;

    /** The task runs on the server thread at the next tick. */
    public void execute(Runnable task) { tasks.add(task); }
    public Iterable<ServerLevel> getAllLevels() { return levels; }
    public int getTickCount() { return tickCount; }
    public void addLevel(ServerLevel level) { levels.add(level); }

    public void tick() {
        tickCount++;
        for (Runnable task; (task = tasks.poll()) != null;) task.run();
        for (ServerLevel level : levels) level.tick();
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
    }
}
