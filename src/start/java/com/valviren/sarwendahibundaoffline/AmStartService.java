/*
 * Parses the "am" property word by word into intents and hands each to a ServiceHost, which starts
 * it and runs everything it sets off before returning. An intent is started only when the next
 * startservice word or the end of the words is reached, so its options can follow it.
 * BroadcastPrinter shadows LocalBroadcastManager, so every local broadcast is printed before the
 * real send runs.
 */
package com.valviren.sarwendahibundaoffline;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.TreeSet;

/**
 * The start: does Android's part, with Robolectric as the host. It takes its words from the system
 * property "am", as `am startservice` and `adb push` would:
 * <pre>
 * [--push FILE] startservice -n PACKAGE/.Service [-a ACTION] [--es KEY TEXT] [--ez KEY true|false]
 *     [--el KEY NUMBER] [--ei KEY NUMBER|@array/NAME] [startservice ...]
 * </pre>
 * --push copies FILE into the app's files directory. Each intent is started, every service start
 * that follows from it is delivered, and the loopers run until all is quiet, before the next. Each
 * local broadcast that the app sends is printed with its extras. Words are split at white space.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AmStartService.BroadcastPrinter.class, instrumentedPackages = "android.support.v4.content")
public class AmStartService {
    @Test
    public void run() throws IOException {
        final ServiceHost host = new ServiceHost();
        final Context context = host.context;
        // An unset or blank property gives one empty word, which the loop condition stops on, so
        // nothing runs.
        final String[] words = System.getProperty("am", "").trim().split("\\s+");
        Intent intent = null;
        for (int i = 0; i < words.length && words[i].length() > 0; i++) {
            switch (words[i]) {
                // The copy keeps FILE's own name; Files.copy throws if that name is already in the
                // files directory.
                case "--push":
                    final File file = new File(words[++i]);
                    Files.copy(file.toPath(), new File(context.getFilesDir(), file.getName()).toPath());
                    break;
                case "startservice":
                    // The intent being built is started only now, once all its options have been
                    // read.
                    if (intent != null) {
                        host.start(intent);
                    }
                    intent = new Intent();
                    break;
                case "-n":
                    // ComponentName.unflattenFromString expands a class name starting with a dot
                    // against the package, so PACKAGE/.Service names PACKAGE.Service.
                    intent.setComponent(ComponentName.unflattenFromString(words[++i]));
                    break;
                case "-a":
                    intent.setAction(words[++i]);
                    break;
                case "--es":
                    // Java evaluates arguments left to right, so the first ++i takes the key and
                    // the second the value.
                    intent.putExtra(words[++i], words[++i]);
                    break;
                case "--ez":
                    intent.putExtra(words[++i], Boolean.parseBoolean(words[++i]));
                    break;
                case "--el":
                    intent.putExtra(words[++i], Long.parseLong(words[++i]));
                    break;
                case "--ei":
                    final String key = words[++i];
                    final String value = words[++i];
                    // A value like @array/NAME becomes the resource id of array NAME in the app's
                    // package, found with getIdentifier; a plain number is parsed as an int.
                    intent.putExtra(key, value.startsWith("@")
                            ? context.getResources().getIdentifier(value.substring(1), null, context.getPackageName())
                            : Integer.parseInt(value));
                    break;
                default:
                    throw new IllegalArgumentException("Unknown word: " + words[i]);
            }
        }
        // The last intent has no following startservice to start it, so it starts here.
        if (intent != null) {
            host.start(intent);
        }
    }

    /**
     * Prints each local broadcast as it is sent, then sends it.
     */
    @Implements(LocalBroadcastManager.class)
    public static class BroadcastPrinter {
        @RealObject
        private LocalBroadcastManager realObject;

        @Implementation
        public boolean sendBroadcast(Intent intent) {
            final StringBuilder line = new StringBuilder("broadcast ").append(intent.getAction());
            final Bundle extras = intent.getExtras();
            if (extras != null) {
                // Keys are copied into a TreeSet so extras print in sorted order, the same on
                // every run.
                for (String key : new TreeSet<>(extras.keySet())) {
                    line.append("\n    ").append(key).append(" = ").append(extras.get(key));
                }
            }
            System.out.println(line);
            // The @Direct reflector calls the real sendBroadcast rather than this shadow again, so
            // receivers still get the intent.
            return reflector(Sender.class, realObject).sendBroadcast(intent);
        }

        @ForType(LocalBroadcastManager.class)
        interface Sender {
            @Direct
            boolean sendBroadcast(Intent intent);
        }
    }
}
