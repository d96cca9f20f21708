/*
 * Stand-in for the two host servers that the applets reach through Hessian: on 127.0.0.1, at
 * /register the members of com.valtavik.becl.receiver.ws.TsbApi that SmartCardRegister calls, and
 * at /confirm the members of co.th.solar.pos.ws.TsbApi that SmartCardConfirm calls; every other
 * member is refused. Records live in memory: the staff cards that insertCard records, and the card
 * loads read at start from a text file, a card id and a trxId a line.
 *
 * Usage: java standin.HostServer <port> <loads file>
 */
package standin;

import com.caucho.hessian.server.HessianSkeleton;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Serves two Hessian endpoints from one handler: start binds an HttpServer to the loopback
 * address, and each context gets a HessianSkeleton over a dynamic proxy of its interface whose
 * calls all land in invoke. invoke dispatches on the method name alone against the in-memory maps,
 * which both paths share. It is synchronized, so calls on either path run one at a time.
 */
public class HostServer implements InvocationHandler {

    /**
     * Kept as mirrors of each other: insertCard adds to both or to neither, so a staff id has at
     * most one card and a card at most one staff id.
     */
    private final Map<Long, String> cardOfStaff = new HashMap<Long, String>();
    private final Map<String, Long> staffOfCard = new HashMap<String, Long>();
    /** "cardId trxId" of each load, and whether it is confirmed. */
    private final Map<String, Boolean> loads = new LinkedHashMap<String, Boolean>();

    /**
     * Lines that do not split into exactly two words are skipped; the trxId goes through Long and
     * back, so "C1 0042" is stored as "C1 42", and a non-numeric trxId throws and fails the
     * constructor. Duplicate lines collapse into one entry.
     */
    public HostServer(Path loadsFile) throws IOException {
        for (String line : Files.readAllLines(loadsFile)) {
            String[] load = line.trim().split("\\s+");
            if (load.length == 2) {
                loads.put(load[0] + " " + Long.parseLong(load[1]), false);
            }
        }
    }

    public static void main(String[] args) throws IOException {
        new HostServer(Paths.get(args[1])).start(Integer.parseInt(args[0]));
        System.out.println("host server at http://127.0.0.1:" + args[0] + "/register and /confirm");
    }

    public HttpServer start(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/register", serve(com.valtavik.becl.receiver.ws.TsbApi.class));
        http.createContext("/confirm", serve(co.th.solar.pos.ws.TsbApi.class));
        http.start();
        return http;
    }

    private HttpHandler serve(Class<?> api) {
        // The skeleton decodes each Hessian call and invokes it on the proxy, which implements api
        // and forwards to invoke on this server.
        final HessianSkeleton skeleton = new HessianSkeleton(
                Proxy.newProxyInstance(api.getClassLoader(), new Class<?>[]{api}, this), api);
        return new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                ByteArrayOutputStream answer = new ByteArrayOutputStream();
                int code = 200;
                try {
                    skeleton.invoke(exchange.getRequestBody(), answer);
                } catch (Exception e) {
                    // Any exception out of the skeleton still sends whatever answer holds so far,
                    // under status 500.
                    code = 500;
                }
                exchange.getResponseHeaders().set("Content-Type", "x-application/hessian");
                // The answer is fully buffered, so its length is known; an empty answer gives
                // length 0, which HttpServer treats as a chunked body, here closed with nothing
                // written.
                exchange.sendResponseHeaders(code, answer.size());
                exchange.getResponseBody().write(answer.toByteArray());
                exchange.close();
            }
        };
    }

    @Override
    public synchronized Object invoke(Object proxy, Method method, Object[] a) throws Exception {
        String name = method.getName();
        if (method.getDeclaringClass() == Object.class) {
            // toString, hashCode and equals on the proxy run on this server object itself.
            return method.invoke(this, a);
        } else if (name.equals("checkStaffRegisterCard")) {
            String card = cardOfStaff.get((Long) a[0]);
            // For example, staff 1001 holding card 0012345678 gives "0012345678:1001"; no card
            // recorded gives "".
            return card == null ? "" : card + ":" + a[0];
        } else if (name.equals("canWriteSmartCardBySttaff")) {
            Long staff = staffOfCard.get((String) a[0]);
            return staff == null ? "" : String.valueOf(staff);
        } else if (name.equals("insertCard")) {
            // userId is the operator; the card is kept by its number in ten digits
            Long staff = (Long) a[1];
            String card = (String) a[4];
            // A pair that is already recorded is refused as well, since either key being present
            // is enough.
            if (cardOfStaff.containsKey(staff) || staffOfCard.containsKey(card)) {
                return false;
            }
            cardOfStaff.put(staff, card);
            staffOfCard.put(card, staff);
            System.out.println("host: card " + card + " recorded for staff " + staff);
            return true;
        } else if (name.equals("confirmSmartCard")) {
            String load = a[0] + " " + a[1];
            if (loads.containsKey(load)) {
                // put returns the previous flag: false on the first confirmation gives "CONFIRMED
                // Success", and true afterwards gives "IS_CONFIRMED". The trxId's string form must
                // match the one the constructor stored.
                return loads.put(load, true) ? "IS_CONFIRMED" : "CONFIRMED Success";
            }
            // Only reached when the exact pair is absent: a card with some other trxId gives
            // IS_LOADED.
            for (String other : loads.keySet()) {
                if (other.startsWith(a[0] + " ")) {
                    return "IS_LOADED";
                }
            }
            return "NOT_FOUND";
        } else if (name.equals("confirmSmartcardAll")) {
            int confirmed = 0;
            for (Map.Entry<String, Boolean> load : loads.entrySet()) {
                // Matches on the trxId suffix and counts only loads not yet confirmed; two such
                // loads give "CONFIRMED 2", and if all are confirmed already the answer is
                // NOT_FOUND.
                if (load.getKey().endsWith(" " + a[0]) && !load.getValue()) {
                    load.setValue(true);
                    confirmed++;
                }
            }
            return confirmed > 0 ? "CONFIRMED " + confirmed : "NOT_FOUND";
        }
        throw new UnsupportedOperationException(name + " is not served here");
    }
}
