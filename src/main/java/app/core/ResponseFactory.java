package app.core;

public interface ResponseFactory {
    ConfigInfo buildResponse(MessageWriter headerWriter, String[] headers);
}
