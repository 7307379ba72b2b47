// Stand-in for the iFlytek MSC speech library: SpeechRecognizer, grammar based recognition.
// buildGrammar keeps the words of an ABNF grammar under a grammar id; a session started by
// startListening hears the word given to speak(String) (the stand-in's microphone) and, at
// stopListening, answers it as result JSON, or "nomatch" for a word outside the grammar.
// Callbacks are posted on the main looper, as from an asynchronous service.
package com.iflytek.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SpeechRecognizer {

    // Error codes of this stand-in.
    private static final int ERROR_NO_UTILITY = 21001;
    private static final int ERROR_EMPTY_GRAMMAR = 23003;
    private static final int ERROR_NO_SPEECH = 10118;

    // Built grammars: grammar id -> words.
    private static final Map<String, Set<String>> grammars = new HashMap<String, Set<String>>();
    // The recognizer whose session is listening to the microphone, if any.
    private static SpeechRecognizer listening;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, String> params = new HashMap<String, String>();
    private RecognizerListener recognizerListener;
    private String heard;
    private int session;

    private SpeechRecognizer() {
    }

    public static SpeechRecognizer createRecognizer(Context context, final InitListener listener) {
        SpeechRecognizer recognizer = new SpeechRecognizer();
        final int code = SpeechUtility.utility != null ? 0 : ERROR_NO_UTILITY;
        if (listener != null) {
            recognizer.handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onInit(code);
                }
            });
        }
        return recognizer;
    }

    /**
     * The microphone: word is what is said into it. Heard only while a session is listening
     * (between startListening and stopListening); returns whether it was heard.
     */
    public static boolean speak(String word) {
        if (listening == null) {
            return false;
        }
        listening.heard = word;
        return true;
    }

    public boolean setParameter(String key, String value) {
        params.put(key, value);
        return true;
    }

    public int buildGrammar(String grammarType, String grammarContent, final GrammarListener listener) {
        final Set<String> words = readWords(grammarContent);
        final String grammarId = String.format("%08x", grammarContent == null ? 0 : grammarContent.hashCode());
        if (!words.isEmpty()) {
            grammars.put(grammarId, words);
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (words.isEmpty()) {
                    listener.onBuildFinish(null, new SpeechError(ERROR_EMPTY_GRAMMAR, "语法为空"));
                } else {
                    listener.onBuildFinish(grammarId, null);
                }
            }
        });
        return 0;
    }

    public int startListening(RecognizerListener listener) {
        if (listening != null) {
            listening.cancel();
        }
        listening = this;
        recognizerListener = listener;
        heard = null;
        final int s = ++session;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (s == session) {
                    recognizerListener.onBeginOfSpeech();
                }
            }
        });
        return 0;
    }

    public void stopListening() {
        if (listening != this) {
            return;
        }
        listening = null;
        final String word = heard;
        final Set<String> words = grammars.get(params.get("cloud_grammar"));
        final int s = session;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (s != session) {
                    return;
                }
                recognizerListener.onEndOfSpeech();
                if (word == null) {
                    recognizerListener.onError(new SpeechError(ERROR_NO_SPEECH, "没有听到说话"));
                } else if (words != null && words.contains(word)) {
                    recognizerListener.onResult(new RecognizerResult(resultJson(word, 90)), true);
                } else {
                    recognizerListener.onResult(new RecognizerResult(resultJson("nomatch", 0)), true);
                }
            }
        });
    }

    public void cancel() {
        session++;
        if (listening == this) {
            listening = null;
        }
    }

    public void destroy() {
        cancel();
        handler.removeCallbacksAndMessages(null);
    }

    // {"ws":[{"cw":[{"w":word,"sc":score}]}]}
    private static String resultJson(String word, int score) {
        try {
            JSONObject cw = new JSONObject();
            cw.put("w", word);
            cw.put("sc", score);
            JSONObject ws = new JSONObject();
            ws.put("cw", new JSONArray().put(cw));
            return new JSONObject().put("ws", new JSONArray().put(ws)).toString();
        } catch (Exception e) {
            return "";
        }
    }

    // The words of "$rule = a|b|...;" statements; rule references ($name) are not words.
    private static Set<String> readWords(String abnf) {
        Set<String> words = new HashSet<String>();
        if (abnf == null) {
            return words;
        }
        for (String statement : abnf.split(";")) {
            statement = statement.trim();
            int eq = statement.indexOf('=');
            if (!statement.startsWith("$") || eq < 0) {
                continue;
            }
            for (String word : statement.substring(eq + 1).split("\\|")) {
                word = word.replaceAll("[()\\[\\]]", "").trim();
                if (word.length() > 0 && !word.startsWith("$")) {
                    words.add(word);
                }
            }
        }
        return words;
    }
}
