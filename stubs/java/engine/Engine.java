/* Stand-in for the native game engine (libMain): stubs/native/main.c forwards every native method
 * of Main, Renderer, FacebookHelper, GZRequestManager and GZEditTextUtils to call(). It logs each
 * call with its arguments under the tag "libMain" (drawFrame0 and postSwap0 only the first time),
 * keeps the little state the Java side asks about and answers with plain values; it plays no game. */
package engine;

import android.util.Log;
import com.callalio.puzzlerpg.Renderer;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.ConcurrentHashMap;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class Engine {
    private static final Set<String> logged = ConcurrentHashMap.newKeySet();
    private static volatile boolean initialized, paused, music = true;
    private static volatile String playerId;
    private static volatile Map<String, String> strings = new HashMap<>();

    public static Object call(Object self, String name, Object[] args) throws Exception {
        if (!(name.equals("drawFrame0") || name.equals("postSwap0")) || logged.add(name)) {
            String a = Arrays.deepToString(args);
            Log.i("libMain", name + "(" + a.substring(1, a.length() - 1) + ")");
        }
        switch (name) {
            case "create0":
                // A new game: nothing initialized, paused or logged in yet.
                initialized = paused = false;
                playerId = null;
                return 1L;
            case "assign0": return 1L;
            case "onSurfaceChanged0": return 0L;
            case "finishInitialization0":
                initialized = true;
                ((Renderer) self).setGameIsRunning(true);
                return null;
            case "pause0": paused = true; return null;
            case "resume0": paused = false; return null;
            case "disableAudio": music = false; return null;
            case "playerAccountDidChange": playerId = (String) args[2]; return null;
            case "setupLocalization0":
                Map<String, String> m = new HashMap<>();
                for (Object p : (Object[]) args[1]) {
                    m.put(((String[]) p)[0], ((String[]) p)[1]);
                }
                strings = m;
                return null;
            case "isGameRunning": return initialized && !paused;
            case "isMusicEnabled": return music;
            case "getPlayerKey": return playerId;
            case "getLanguage": return Locale.getDefault().getLanguage();
            case "getLocalizedString": return strings.getOrDefault(args[0], (String) args[0]);
            case "validateTextFieldValue": case "canSendInvitation": case "purchasePack": return true;
            case "serverURLForPath": return System.getProperty("puzzlerpg.serverUrl", "http://127.0.0.1:8080/") + args[0];
            case "getPOSTContentType": return "application/x-www-form-urlencoded";
            case "postBodyContent":
                // Each row is {name, value, Boolean TRUE or null}; the flag does not change the encoding.
                StringJoiner body = new StringJoiner("&");
                for (Object[] row : (Object[][]) args[0]) {
                    body.add(URLEncoder.encode((String) row[0], UTF_8) + "=" + URLEncoder.encode((String) row[1], UTF_8));
                }
                return body.toString().getBytes(UTF_8);
            case "secretForString":
                return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(((String) args[0]).getBytes(UTF_8)));
            default: return null;
        }
    }
}
