/*
 * Turns the command-line arguments into a StatusInfo. execute first checks for a help request. If
 * there is none, it resolves the server root directory, then the config directory, then the
 * no-print flag. Validation failures go to the Response as messages and leave a numeric code in
 * codeLocation. A failed directory comes back as null in the result.
 */
package qhs.codec;

import java.io.File;

import qhs.api.Response;
import app.core.CommandDispatcher;
import app.core.StatusInfo;

public class ArgumentHandler implements CommandDispatcher {
    private static final String INDENT = "   ";

    public static final String HELP_ARG = "--Help";

    public static final String SERVER_ROOT_ARG = "--ServerRoot";

    public static final String CONFIG_ARG = "--Config";

    public static final String NO_PRINT_ARG = "--NoPrint";

    /**
     * Holds the parsed values under the StatusInfo names: isEnabled reports the help flag, getHost
     * the server root directory and getPath the config directory.
     */
    private static class ParsedArgs implements StatusInfo {
        private final boolean helpRequested;
        private final String serverRoot;
        private final String config;
        private final boolean noPrint;

        public ParsedArgs(
                boolean helpRequested,
                String serverRoot,
                String config,
                boolean noPrint
        ) {
            this.helpRequested = helpRequested;
            this.serverRoot = serverRoot;
            this.config = config;
            this.noPrint = noPrint;
        }

        @Override
        public boolean isEnabled() {
            return helpRequested;
        }

        @Override
        public String getHost() {
            return serverRoot;
        }

        @Override
        public String getPath() {
            return config;
        }

        @Override
        public boolean isNoPrint() {
            return noPrint;
        }
    }

    /**
     * Holds 0 after a reset. parseServerRoot sets 1010, 1020, 1030 or 1040 and parseConfig sets
     * 2010 to 2040, one value per failed check.
     */
    private int codeLocation;

    private void resetCodeLocation() {
        codeLocation = 0;
    }

    public int getCodeLocation() {
        return codeLocation;
    }

    /**
     * Writes the usage text to the response and returns true when args is empty or contains the
     * help flag. Otherwise it returns false and leaves the response untouched.
     */
    public boolean showHelpIfRequested(
            Response response,
            String[] args
    ) {
        if (args.length == 0) {
            response.setHeader("程序运行参数：\r\n" +
                    INDENT + SERVER_ROOT_ARG + "=qhs的安装目录\r\n" +
                    INDENT + CONFIG_ARG + "=配置文件所在的目录\r\n" +
                    INDENT + NO_PRINT_ARG + "\r\n" +
                    INDENT + HELP_ARG,
                    "提示"
            );
            return true;
        }

        for (String arg: args) {
            // The match is exact and case-sensitive, and the flag may appear at any position.
            if (HELP_ARG.equals(arg)) {
                response.setHeader("程序运行参数：\r\n" +
                        INDENT + SERVER_ROOT_ARG + "=qhs的安装目录\r\n" +
                        INDENT + CONFIG_ARG + "=配置文件所在的目录\r\n" +
                        INDENT + NO_PRINT_ARG + "\r\n" +
                        INDENT + HELP_ARG,
                        "提示"
                );
                return true;
            }
        }
        return false;
    }

    /**
     * Takes the first argument of the form --ServerRoot=path. For example, "--ServerRoot=/opt/qhs"
     * has its 13-character prefix cut off and, if the checks pass, gives "/opt/qhs/". The result
     * is null on any failure.
     */
    public String parseServerRoot(
            Response response,
            String[] args
    ) {
        String serverRoot;
        resetCodeLocation();

        for (String arg: args) {
            // The length test skips a bare "--ServerRoot=" with no value, so that argument counts
            // as absent.
            if (
                    arg.startsWith(SERVER_ROOT_ARG + "=") &&
                    arg.length() > (SERVER_ROOT_ARG + "=").length()
            ) {
                serverRoot =
                        arg.substring((SERVER_ROOT_ARG + "=").length());
                File f = new File(serverRoot);
                // The checks run in this order (exists, is a directory, readable), so only the
                // first failing one is reported.
                if (!f.exists()) {
                    codeLocation = 1010;
                    response.removeHeader(
                            SERVER_ROOT_ARG + "参数说明服务器所在的“" +
                                    serverRoot + "”目录不存在。"
                    );
                    return null;
                }
                if (!f.isDirectory()) {
                    codeLocation = 1020;
                    response.removeHeader(
                            SERVER_ROOT_ARG + "参数说明的“" +
                                    serverRoot + "”不是目录。"
                    );
                    return null;
                }
                if (!f.canRead()) {
                    codeLocation = 1030;
                    response.removeHeader(
                            SERVER_ROOT_ARG + "参数说明的“" +
                                    serverRoot + "”目录不可读。"
                    );
                    return null;
                }
                // The absolute path always gets a trailing separator, so callers can append file
                // names directly.
                return f.getAbsolutePath() + File.separatorChar;
            }
        }

        // Reached only when no argument carries a non-empty server root value.
        codeLocation = 1040;
        response.removeHeader(
                "未设置" + SERVER_ROOT_ARG +
                        "运行参数说明服务器所在的目录。"
        );

        return null;
    }

    /**
     * Follows the same steps as parseServerRoot, using the 9-character "--Config=" prefix and
     * codes 2010 to 2040.
     */
    public String parseConfig(
            Response response,
            String[] args
    ) {
        String config;
        resetCodeLocation();

        for (String arg: args) {
            if (
                    arg.startsWith(CONFIG_ARG + "=") &&
                    arg.length() > (CONFIG_ARG + "=").length()
            ) {
                config =
                        arg.substring((CONFIG_ARG + "=").length());
                File f = new File(config);
                if (!f.exists()) {
                    codeLocation = 2010;
                    response.removeHeader(
                            CONFIG_ARG + "参数说明的“" +
                                    config + "”目录不存在。"
                    );
                    return null;
                }
                if (!f.isDirectory()) {
                    codeLocation = 2020;
                    response.removeHeader(
                            CONFIG_ARG + "参数说明的“" +
                                    config + "”不是目录。"
                    );
                    return null;
                }
                if (!f.canRead()) {
                    codeLocation = 2030;
                    response.removeHeader(
                            CONFIG_ARG + "参数说明的“" +
                                    config + "”目录不可读。"
                    );
                    return null;
                }
                return f.getAbsolutePath() + File.separatorChar;
            }
        }

        // A missing config argument sets 2040 but, unlike a missing server root, adds no message
        // to the response.
        codeLocation = 2040;
        return null;
    }

    /**
     * The response parameter is not read, and the flag must match exactly.
     */
    public boolean hasNoPrint(
            Response response,
            String[] args
    ) {
        for (String arg: args) {
            if (NO_PRINT_ARG.equals(arg)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public StatusInfo execute(Response response, String[] args) {
        // Help takes priority: when it is requested, no directory is parsed and the result carries
        // nulls and false.
        boolean helpRequested = showHelpIfRequested(response, args);
        if (helpRequested) {
            return new ParsedArgs(helpRequested, null, null, false);
        } else {
            // The arguments are evaluated in order and parseConfig resets codeLocation, so
            // afterwards getCodeLocation reflects only the config result.
            return new ParsedArgs(
                    helpRequested,
                    parseServerRoot(response, args),
                    parseConfig(response, args),
                    hasNoPrint(response, args)
            );
        }
    }


}
