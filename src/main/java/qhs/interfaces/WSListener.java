/*
 * Receives the text, binary and close events of a WebSocket connection. Only the first given
 * number of bytes in each array are valid.
 */
package qhs.interfaces;

public interface WSListener  // Web Socket监听者。
{
    void onTextData(byte[] text, int textLength);           // 收到文本消息后被调用。
    
    void onBinaryData(byte[] binaryData, int binaryDataLength);  // 收到二进制消息后被调用。
    
    void onClose(int closeCode, byte[] reason, int reasonLength);  // 关闭连接时调用。
}
