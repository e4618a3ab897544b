package com.fenneza.app.common.logger;

/**
 * Target that receives each log line, with its priority, tag, message and throwable.
 */
public interface LogNode {

    /**
     * 输出日志
     *
     * @param priority 日志级别
     * @param tag      标签
     * @param msg      日志内容
     * @param tr       异常
     */
    void println(int priority, String tag, String msg, Throwable tr);

}
