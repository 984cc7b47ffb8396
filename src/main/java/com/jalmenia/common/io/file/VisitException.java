package com.jalmenia.common.io.file;

/**
 * <code>VisitException</code>는 {@link FileVisitor#visitFile}이 호출되었을 때 처리 도중 오류가 발생한 경우 던지는 예외이다.
 *
 */
public class VisitException extends Exception {
    /**
     * The error code is defined by the thrower and passed through as given. Handlers can read it
     * to choose among cancel, retry, ignore and rethrow.
     */
    private static final long serialVersionUID = -774224163961528493L;
    private final int errorCode;

    public VisitException(int errorCode) {
        this.errorCode = errorCode;
    }

    public VisitException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public VisitException(int errorCode, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public VisitException(int errorCode, Throwable cause) {
        super(cause);
        this.errorCode = errorCode;
    }

    /**
     * <code>getErrorCode</code>는 오류코드를 반환한다.
     * @return 오류코드
     */
    public int getErrorCode() {
        return errorCode;
    }
}
