package app.core;

public interface CommandLineParser {
    /**
     * ArgumentParser reports problems through messageWriter and leaves a rejected path as null in
     * the result.
     */
    ConfigInfo parse(MessageWriter messageWriter, String[] args);
}
