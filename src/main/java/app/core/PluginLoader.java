package app.core;

/**
 * Interface for loading plugins.
 */
public interface PluginLoader {
    void registerLoader(ClassLoader loader, String moduleName, String[] entries);

    ServiceProvider getProvider();
}
