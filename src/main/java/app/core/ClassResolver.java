package app.core;

public interface ClassResolver {
    Class<?> loadClass(String p0) throws ClassNotFoundException;
}
