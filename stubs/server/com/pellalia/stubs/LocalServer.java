// Starts the local replacement services (LocalServices) once, in a JVM of their own, for the tests and the start.
package com.pellalia.stubs;

import java.io.*;
import java.nio.file.*;
import java.util.*;

public class LocalServer {
    private static Process process;

    public static synchronized void start() throws Exception {
        if (process != null) return;
        Path dir = Paths.get(System.getProperty("local.dir", "target/local"));
        String cp = String.join(File.pathSeparator, dir.resolve("rf").toString(), dir.resolveSibling("test-classes").toString(),
                dir.resolveSibling("classes").toString(), new String(Files.readAllBytes(dir.resolve("classpath.txt"))).trim());
        List<String> cmd = new ArrayList<>(Arrays.asList(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp", cp));
        for (String p : new String[]{"local.ip", "subsonic.port", "subsonic.user", "subsonic.password"})
            if (System.getProperty(p) != null) cmd.add("-D" + p + "=" + System.getProperty(p));
        cmd.addAll(Arrays.asList(LocalServices.class.getName(), dir.resolve("server.p12").toString(), "localpass"));
        process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
        for (String line; (line = out.readLine()) != null; ) {
            if (line.contains("local services ready")) break;
            System.err.println("[local services] " + line);
        }
        if (!process.isAlive()) throw new IllegalStateException("local services did not start");
        Thread echo = new Thread(() -> {
            try { for (String line; (line = out.readLine()) != null; ) System.err.println("[local services] " + line); } catch (IOException ignored) { }
        });
        echo.setDaemon(true);
        echo.start();
    }
}
