package com.caldanor.hsf.service.rpc;

/**
 * <p>
 * Invoker的执行结果，若是没有抛出异常等原因，则是执行的返回结果；否则是异常本身
 */
public interface Result {

    /**
     * 是否有异常
     *
     * @return true存在异常
     */
    boolean hasException();

    /**
     * 方法被调用的结果值
     *
     * @return object 为空表示void 或者调用结果为空
     */
    Object getResult();

    /**
     * 方法被调用的异常
     *
     * @return Exception为null表示没有异常
     */
    Throwable getException();

    /**
     * Result的内容的重组，异常传递时，有可能失去某些信息，这时可以重写此方法，原样返回，或利用重要的信息重写Exception
     *
     * @return 重组后的结果
     */
    Object recreate() throws Throwable;
}
