package com.maven.mavenflip.util;

/**
 * Progress of SpeechUtil's reading: the engine is ready, all the text was read, reading was
 * stopped, or the engine failed.
 */
public interface SpeechDelegate {
    void started();

    void done();

    void finalized();

    void error();
}
