package de.blinkt.openvpn.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import de.blinkt.openvpn.VpnProfile;

/**
 * Stand-in for OpenVPN for Android, which no registry serves: reads a client config's directives
 * and inline blocks (such as &lt;ca&gt;) and turns them into a VpnProfile.
 */
public class ConfigParser {
    private final HashMap<String, List<String>> options = new HashMap<>();

    public void parseConfig(Reader reader) throws IOException, ConfigParseError {
        BufferedReader in = new BufferedReader(reader);
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#") || line.startsWith(";"))
                continue;
            if (line.startsWith("<") && line.endsWith(">")) {
                String tag = line.substring(1, line.length() - 1);
                StringBuilder block = new StringBuilder();
                while (!("</" + tag + ">").equals(line = in.readLine())) {
                    if (line == null)
                        throw new ConfigParseError("No closing tag for <" + tag + ">");
                    block.append(line).append("\n");
                }
                options.put(tag, Arrays.asList(tag, block.toString()));
            } else {
                // Arguments are split on whitespace only, so a quoted argument is not kept whole
                // as the library keeps it.
                List<String> args = new ArrayList<>(Arrays.asList(line.split("\\s+")));
                // Each directive keeps only its last line here, so a second remote replaces the
                // first, whereas the library keeps every occurrence and makes a connection of each
                // remote.
                options.put(args.get(0), args);
            }
        }
    }

    public VpnProfile convertProfile() throws ConfigParseError {
        List<String> remote = options.get("remote");
        if (remote == null || remote.size() < 2)
            throw new ConfigParseError("No remote in the config");
        VpnProfile profile = new VpnProfile();
        profile.mServerName = remote.get(1);
        try {
            if (remote.size() > 2)
                profile.mServerPort = Integer.parseInt(remote.get(2));
        } catch (NumberFormatException e) {
            throw new ConfigParseError("Bad port in remote: " + remote.get(2));
        }
        List<String> proto = options.get("proto");
        if (proto != null && proto.size() > 1)
            profile.mUseUdp = proto.get(1).startsWith("udp");
        List<String> ca = options.get("ca");
        if (ca != null && ca.size() > 1)
            profile.mCaFilename = ca.get(1);
        return profile;
    }

    public static class ConfigParseError extends Exception {
        public ConfigParseError(String message) {
            super(message);
        }
    }
}
