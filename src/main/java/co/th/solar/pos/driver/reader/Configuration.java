package co.th.solar.pos.driver.reader;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The driver's settings, read from config.properties beside the classes; portReader names the
 * reader's serial port.
 */
public class Configuration {

    private static final Properties properties = new Properties();

    public static void loadConfig() {
        try (InputStream in = Configuration.class.getResourceAsStream("/config.properties")) {
            properties.load(in);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    public static String getString(String key) {
        return properties.getProperty(key);
    }
}
