package stubserver;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Starts the stand-in server (see README): java stubserver.Main [--dir DIR]
 * [--economy vault|frozenvault|both|none] [--folia], then reads console lines from standard input
 * until "stop" or the end of input.
 */
public final class Main {
    private Main() {}

    public static void main(String[] args) throws Exception {
        String dir = "run", economy = "vault";
        boolean folia = false;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--dir" -> dir = args[++i];
                case "--economy" -> economy = args[++i];
                case "--folia" -> folia = true;
                default -> throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        Console console = Console.start(new File(dir), economy, folia, System.out);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && console.execute(line)) {
            // each line runs to its end before the next is read
        }
        console.getServer().stop();
        System.exit(0);
    }
}
