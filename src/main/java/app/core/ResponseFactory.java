package app.core;

public interface ResponseFactory {
    ConfigInfo buildResponse(HeaderWriter2 headerWriter, String[] headers);
}
