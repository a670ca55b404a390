package util;

/** Access to environment variables, replaceable in tests. */
public class EnvironmentVariableProvider {

    /**
     * An instance method, not static, so a test subclass can override it. An unset variable gives
     * null, as System.getenv does.
     */
    public String getenv(String name) {
        return System.getenv(name);
    }
}
