package com.jalmenia.common.io.file;

import com.jalmenia.common.io.Progress;

import java.io.File;

/**
 * Called once per file or directory. The progress argument may be null, so implementations should
 * check it before use.
 */
public interface FileVisitor {

    /**
     * 파일 객체에 대한 처리를 수행한다.
     * @param file 방문하는 파일
     * @param progress 현재 진행 상황
     * @throws VisitException 파일을 방문중 오류가 발생한 경우 이 예외를 던진다.
     */
    void visitFile(File file, Progress<?> progress) throws VisitException;
}
