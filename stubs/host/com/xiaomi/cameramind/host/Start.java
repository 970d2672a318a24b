/*
 * The start: runs the app as a device would, under Robolectric (its host here). The host creates
 * CameraMindApplication, registers the HAL stand-in and starts CameraMindService, then does the
 * host's part for each line read from standard input until it ends, printing each result:
 *   dumpsys ARG...                         the service's dump, as `adb shell dumpsys` gives it
 *   broadcast ACTION [DATA-URI] [KEY=VALUE...]  a system broadcast (a VALUE of digits is an int)
 *   call METHOD [ARG]                      ContentResolver.call on the app's provider
 *   hal JSON                               the HAL delivers onReceive(10000, JSON) to the app
 * Whatever the app sends to the HAL is printed as "hal> ..." when it arrives. Arguments may be
 * quoted with double quotes. -Dcameramind.log=true prints the app's log on standard error.
 */
package com.xiaomi.cameramind.host;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class Start {
    private static final String END = "\u0000end";

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Start.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        PrintStream out = System.out;
        if (Boolean.getBoolean("cameramind.log")) {
            ShadowLog.stream = System.err;
        }
        CameraMindHost host = CameraMindHost.start();
        host.getHal().setListener(content -> out.println("hal> " + content));
        out.println("started: " + host.getService().getClass().getName()
                + ", HAL callbacks: " + host.getHal().getCallbackCount());
        out.println("socket intentaware_socket: " + ShadowLocalServerSocket.pathOf("intentaware_socket"));

        // Standard input is read on a thread of its own, so the main thread keeps running the
        // app's main-thread work while it waits for the next line.
        LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) {
                    lines.put(line);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            lines.add(END);
        }, "host-stdin");
        reader.setDaemon(true);
        reader.start();

        while (true) {
            host.idleMain();
            String line = lines.poll(10, TimeUnit.MILLISECONDS);
            if (line == null) {
                continue;
            }
            if (END.equals(line)) {
                break;
            }
            if (line.trim().isEmpty() || line.trim().startsWith("#")) {
                continue;
            }
            out.println("> " + line);
            try {
                out.print(execute(host, line));
                // What the command set off on the app's threads settles before the next line.
                host.waitFor(() -> false, 300);
            } catch (Exception e) {
                out.println("error: " + e);
            }
            out.flush();
        }
        host.getHal().setListener(null);
    }

    private static String execute(CameraMindHost host, String line) throws Exception {
        List<String> words = split(line);
        String command = words.remove(0);
        switch (command) {
            case "dumpsys":
                return host.dumpsys(words.toArray(new String[0]));
            case "broadcast": {
                if (words.isEmpty()) {
                    return "usage: broadcast ACTION [DATA-URI] [KEY=VALUE...]\n";
                }
                Intent intent = new Intent(words.remove(0));
                if (!words.isEmpty() && !words.get(0).contains("=")) {
                    intent.setData(Uri.parse(words.remove(0)));
                }
                for (String extra : words) {
                    int eq = extra.indexOf('=');
                    String key = extra.substring(0, eq);
                    String value = extra.substring(eq + 1);
                    if (value.matches("-?\\d{1,9}")) {
                        intent.putExtra(key, Integer.parseInt(value));
                    } else {
                        intent.putExtra(key, value);
                    }
                }
                int manifestReceivers = host.broadcast(intent);
                return "broadcast sent: " + intent + ", manifest receivers: " + manifestReceivers + "\n";
            }
            case "call": {
                if (words.isEmpty()) {
                    return "usage: call METHOD [ARG]\n";
                }
                Bundle bundle = host.call(words.get(0), words.size() > 1 ? words.get(1) : null);
                if (bundle != null) {
                    bundle.size();
                }
                return "result: " + bundle + "\n";
            }
            case "hal": {
                String json = line.trim().substring(3).trim();
                return "delivered to " + host.getHal().deliver(json) + " callback(s)\n";
            }
            default:
                return "unknown command: " + command + "\n";
        }
    }

    /** Splits on blanks; a part in double quotes stays whole. */
    static List<String> split(String line) {
        List<String> words = new ArrayList<>();
        StringBuilder word = new StringBuilder();
        boolean quoted = false;
        boolean any = false;
        for (char c : line.trim().toCharArray()) {
            if (c == '"') {
                quoted = !quoted;
                any = true;
            } else if (Character.isWhitespace(c) && !quoted) {
                if (any) {
                    words.add(word.toString());
                    word.setLength(0);
                    any = false;
                }
            } else {
                word.append(c);
                any = true;
            }
        }
        if (any) {
            words.add(word.toString());
        }
        return words;
    }
}
