/*
 * Reads ZooKeeper client settings from mel.properties on the classpath, loading the file once per
 * instance, with defaults of 1000 for the retry sleep and false for retry-forever.
 */
package com.syvitra.mel.core.impl;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class ZooKeeperConfig {
    private Properties prop;

    ZooKeeperConfig() {
        try (InputStream input = getClass().getClassLoader().getResourceAsStream("mel.properties")) {
            this.prop = new Properties();
            // An IOException while loading is only printed, leaving whatever keys were read so
            // far.
            prop.load(input);
        } catch (IOException ioException) {
            ioException.printStackTrace();
        }
    }

    public long getSleepBeforeRetry() {
        return Long.parseLong(prop.getProperty("commons.iae.mel.zookeeper.sleepBeforeRetry", "1000"));
    }

    public boolean isRetryForever() {
        return Boolean.parseBoolean(prop.getProperty("commons.iae.mel.zookeeper.retry", "false"));
    }

    public String getZkUrl() {
        return prop.getProperty("commons.iae.mel.zookeeper.url");
    }

    public int getZkSessionTimeout() {
        // This key has no default, so a missing value makes parseInt throw NumberFormatException.
        return Integer.parseInt(prop.getProperty("commons.iae.mel.zookeeper.sessiontimeout"));
    }
}
