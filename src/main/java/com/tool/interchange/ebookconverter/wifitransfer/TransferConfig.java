package com.tool.interchange.ebookconverter.wifitransfer;

/**
 * Settings of the Wi-Fi transfer server.
 */
public class TransferConfig {
    private static final int DEFAULT_PORT = 12345;

    /**
     * The port, from the system property wifitransfer.port when it is set.
     */
    public static int getPort() {
        return Integer.getInteger("wifitransfer.port", DEFAULT_PORT);
    }
}
