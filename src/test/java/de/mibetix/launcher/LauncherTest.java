/*
 * Starts real launchers on temporary home directories through Harness, then checks the window each
 * start opens, the daily log file, and the AsyncAgent and AsyncSwingInvoker task threads. After
 * each test closeAll shuts down the launchers' threads and disposes their windows, so later tests
 * see only their own windows.
 */
package de.mibetix.launcher;

import static de.mibetix.launcher.Harness.*;
import static org.junit.jupiter.api.Assertions.*;

import de.mibetix.launcher.async.AsyncAgent;
import de.mibetix.launcher.gui.app.AppPlate;
import de.mibetix.launcher.gui.login.LoginPlate;
import de.mibetix.launcher.utils.AsyncSwingInvoker;
import de.mibetix.launcher.utils.Plate;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class LauncherTest {

    @AfterEach
    void close() throws Exception {
        closeAll();
    }

    private static long visiblePlates() {
        // Counts launcher windows still shown across all home directories, so the last check
        // compares totals from before and after.
        return Arrays.stream(Window.getWindows()).filter(w -> w instanceof Plate && w.isVisible()).count();
    }

    @Test
    void startOpensLoginOrAppWindowOncePerHome() throws Exception {
        File empty = home();
        launch(empty);
        assertEquals("Time Globe Launcher", plate(empty, LoginPlate.class).getTitle());

        // This home already holds a saved profile, so starting on it opens the app window instead
        // of the login window.
        File signedIn = signedInHome();
        launch(signedIn);
        plate(signedIn, AppPlate.class);

        long before = visiblePlates();
        // Starting again on a home that has a running launcher must open no window; the sleep
        // gives a wrongly opened window time to appear before the count.
        launch(signedIn);
        Thread.sleep(500);
        assertEquals(before, visiblePlates());
    }

    @Test
    void loggerAppendsToTheDaysFile() throws Exception {
        File home = home();
        launch(home);
        Launcher launcher = plate(home, LoginPlate.class).getLauncher();
        launcher.getLogger().log("launcher test message");
        launcher.getLogger().log("failed", new IllegalStateException("launcher test failure"));

        // The logger writes to logs/launcher.<day>.log in the home directory, with today's date as
        // yyyy-MM-dd.
        File log = new File(home, "logs/launcher." + new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + ".log");
        // Polls, treating a missing or unreadable file as not yet written, until the file holds
        // both messages and a stack line naming this test method.
        await(() -> {
            try {
                String text = Files.readString(log.toPath());
                return text.contains("] launcher test message") && text.contains("] launcher test failure")
                        && text.contains(".  .  .  . \tde.mibetix.launcher.LauncherTest.loggerAppendsToTheDaysFile");
            } catch (Exception ex) {
                return false;
            }
        }, "log lines in " + log);
    }

    @Test
    void asyncAgentRunsTasksInOrderPastAFailingOne() {
        AsyncAgent agent = new AsyncAgent();
        agent.setDaemon(true);
        agent.start();
        // an interrupt that finds the queue empty leaves the worker waiting
        agent.interrupt();
        await(() -> agent.getState() == Thread.State.WAITING || !agent.isAlive(), "the worker to wait or end");
        // Synchronized because the tasks add from the agent's thread while this thread reads.
        List<Integer> ran = Collections.synchronizedList(new ArrayList<>());
        agent.post(() -> ran.add(1));
        agent.post(() -> {
            throw new IllegalStateException("task failure");
        });
        // The task after the throwing one must still run, and the list must keep the posting order
        // 1, 2, 3.
        agent.post(() -> ran.add(2));
        agent.post(() -> ran.add(3));
        await(() -> ran.size() == 3, "three tasks");
        assertEquals(List.of(1, 2, 3), ran);
        agent.shutdown();
    }

    @Test
    void asyncSwingInvokerHandsTasksToTheEventThread() {
        AsyncSwingInvoker invoker = new AsyncSwingInvoker();
        invoker.setDaemon(true);
        invoker.start();
        List<Boolean> ran = Collections.synchronizedList(new ArrayList<>());
        // Records whether the task ran on the Swing event thread; the single value recorded must
        // be true.
        invoker.post(() -> ran.add(SwingUtilities.isEventDispatchThread()));
        await(() -> !ran.isEmpty(), "the task");
        assertEquals(List.of(true), ran);
        invoker.shutdown();
    }
}
