package qhs.interfaces;

/**
 * Defines a parser for application/x-www-form-urlencoded data. It reports each name-value pair to
 * a listener and returns a code from ParsingResults.
 */
public interface UFormDataParser
{
    int getParsingResult();
    
    String getParsingResultString(int parsingResult);  // 返回指定的解析结果的字符串。
    
    String getParsingResultString();                   // 返回当前的解析结果的字符串。
    
    /**
     * Parses data from startOffset to endOffset. The inForm argument is a char buffer passed on to
     * the parser.
     */
    int parse(byte[] data, int startOffset, int endOffset, UFormDataListener listener, char[] inForm) throws Exception;  // 解析application/x-www-form-urlencoded表单名字-值对数据。
    
    /**
     * OK is 0 and every error code is negative, so a negative result means that parsing failed.
     */
    public abstract class ParsingResults  // 解析结果数字代码常量类。
    {
        public static final int OK = 0;
        public static final int UNKNOWN_ERROR = -10;              // 未知错误。
        public static final int BREAKED_PARSING = -20;          // 中断解析。
        public static final int INVALID_FORM_DATA = -30;      // 无效表单数据。
        public static final int INVALID_PCTENCODED_COMPONENT = -40;   // 无效百分号编码。
        public static final int NAME_COMPONENT_TOO_LONG = -50;        // 过长的名字部分。
        public static final int NO_NAME_COMPONENT = -60;              // 没有名字部分。
        public static final int NO_VALUE_COMPONENT = -70;             // 没有值部分。
        public static final int VALUE_COMPONENT_TOO_LONG = -80;       // 过长的值部分。
    }
}
