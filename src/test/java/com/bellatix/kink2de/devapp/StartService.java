package com.bellatix.kink2de.devapp;

import android.content.ComponentName;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * The README's run command, in the role of `adb push` and `am startservice`: copies the files in
 * -Dpush (comma-separated) into the app's files dir, starts the service that -Dam names
 * ("-n COMPONENT -a ACTION --es KEY VALUE --ez KEY BOOLEAN --el KEY LONG"), runs every service
 * started in turn and prints each broadcast with its extras. Not part of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class StartService {

    @Test
    public void start() throws IOException {
        Host host = new Host();
        for (String path : System.getProperty("push", "").split(",")) {
            if (!path.isEmpty()) {
                File file = new File(path);
                Files.copy(file.toPath(), host.app.getFileStreamPath(file.getName()).toPath());
            }
        }
        String[] args = System.getProperty("am", "").trim().split("\\s+");
        Intent intent = new Intent();
        for (int i = 0; i < args.length; i++) {
            String option = args[i];
            if (option.equals("-n")) {
                intent.setComponent(ComponentName.unflattenFromString(args[++i]));
            } else if (option.equals("-a")) {
                intent.setAction(args[++i]);
            } else if (option.equals("--es")) {
                intent.putExtra(args[++i], args[++i]);
            } else if (option.equals("--ez")) {
                intent.putExtra(args[++i], Boolean.parseBoolean(args[++i]));
            } else if (option.equals("--el")) {
                intent.putExtra(args[++i], Long.parseLong(args[++i]));
            } else {
                throw new IllegalArgumentException("unknown option " + option);
            }
        }
        for (Intent broadcast : host.start(intent).broadcasts) {
            System.out.println(broadcast.getAction());
            for (String key : broadcast.getExtras().keySet()) {
                System.out.println("    " + key + " = " + broadcast.getExtras().get(key));
            }
        }
    }
}
