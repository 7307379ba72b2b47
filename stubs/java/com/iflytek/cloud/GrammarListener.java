// Stand-in for the iFlytek MSC speech library: GrammarListener, told the id of a built
// grammar, or the error (error is null on success).
package com.iflytek.cloud;

public interface GrammarListener {
    void onBuildFinish(String grammarId, SpeechError error);
}
