package com.ellatro.virtualcard;

import static org.junit.Assert.assertNotNull;

import android.app.Application;

import com.ellatro.virtualcard.stubs.AndroidKeyStoreProvider;
import com.ellatro.virtualcard.stubs.CardServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.Security;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the card server stand-in with the sample wallet of stubs/cards.json, to which it adds the
 * cards AGENT_CARD and SECOND_AGENT_CARD whose agent is TestAgent, packed into a jar.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class CardServerTestBase {

    /**
     * The five credentials of the sample wallet; builder and storeDefaults both use them.
     */
    static final String DEVICE = "device-0001";
    static final String TOKEN = "wallet-token-0001";
    static final String TOKEN_SECRET = "wallet-token-secret";
    static final String CONSUMER_KEY = "wallet-consumer-key";
    static final String CONSUMER_SECRET = "wallet-consumer-secret";
    /**
     * BEHAVIOR_CARD keeps its details from the cards file, while the two agent cards are added at
     * setup.
     */
    static final String BEHAVIOR_CARD = "card-0001";
    static final String AGENT_CARD = "card-0002";
    static final String SECOND_AGENT_CARD = "card-0003";

    Application context;
    CardServer server;
    private File dir;
    private File cardsFile;
    /**
     * Filled by the messaging callback below and drained by awaitCode and by tests that poll it
     * themselves; it is unbounded, so unread messages just wait for the next poll.
     */
    final LinkedBlockingQueue<VirtualCardMessaging.Message> messages = new LinkedBlockingQueue<>();
    final VirtualCardMessaging messaging = new VirtualCardMessaging() {
        @Override
        public void virtualCardMessage(Message message) {
            messages.add(message);
        }
    };

    @Before
    public void startCardServer() throws Exception {
        // Security.addProvider does nothing when a provider of that name is already installed, so
        // the earlier one is removed first and each test gets a fresh key store stub.
        Security.removeProvider(AndroidKeyStoreProvider.NAME);
        Security.addProvider(new AndroidKeyStoreProvider());
        context = RuntimeEnvironment.getApplication();
        // Defaults stored by an earlier test are removed; tests that need them call storeDefaults.
        DefaultCredentials.delete(context);
        TestAgent.created = null;
        TestAgent.events.clear();
        // a new process: ApduService has no context and no card yet
        ReflectionHelpers.setStaticField(ApduService.class, "context", null);
        ReflectionHelpers.setStaticField(ApduService.class, "card", null);
        ReflectionHelpers.setStaticField(ApduService.class, "setCardPrefNull", false);
        // An empty map rather than null, since pushRegistered reads this field and looks up a card
        // in it.
        ReflectionHelpers.setStaticField(VirtualCardGcmNotificationManager.class, "cards", new HashMap<String, VirtualCard>());
        ReflectionHelpers.setStaticField(VirtualCardGcmNotificationManager.class, "messageQueues", null);
        ReflectionHelpers.setStaticField(VirtualCardGcmNotificationManager.class, "context", null);

        // The temp directory holds the two files the server serves, agent.jar and cards.json.
        dir = Files.createTempDirectory("cards").toFile();
        try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(dir, "agent.jar")));
                InputStream agentClass = TestAgent.class.getResourceAsStream("TestAgent.class")) {
            // The entry path is the class name with dots turned into slashes, matching TestAgent's
            // package.
            JarEntry entry = new JarEntry(TestAgent.class.getName().replace('.', '/') + ".class");
            // a fixed time keeps the jar, its hash and so the stored card details the same each run
            entry.setTime(315532800000L);
            jar.putNextEntry(entry);
            byte[] buffer = new byte[4096];
            // Copies the class bytes in 4096-byte chunks until read returns -1 at the end of the
            // stream.
            for (int n; (n = agentClass.read(buffer)) != -1; ) {
                jar.write(buffer, 0, n);
            }
        }
        // The sample wallet is read relative to the working directory, so the tests must run from
        // the directory that holds stubs/.
        JSONObject cards = new JSONObject(new String(Files.readAllBytes(new File("stubs/cards.json").toPath()), "UTF-8"));
        // The round trip through toString makes a copy, so the edits below leave the first card's
        // own details unchanged.
        JSONObject details = new JSONObject(cards.getJSONArray("wallets").getJSONObject(0)
                .getJSONArray("cards").getJSONObject(0).getJSONObject("details").toString());
        // Without a behavior the added cards use the TestAgent jar, and the new number lets tests
        // tell their details apart.
        details.remove("behavior");
        details.put("number", "5412750000000002");
        // Both added cards share the same details and the same jar, under their own IDs.
        for (String cardId : new String[] {AGENT_CARD, SECOND_AGENT_CARD}) {
            cards.getJSONArray("wallets").getJSONObject(0).getJSONArray("cards").put(new JSONObject()
                    .put("id", cardId).put("details", details).put("agent_jar", "agent.jar"));
        }
        cardsFile = new File(dir, "cards.json");
        Files.write(cardsFile.toPath(), cards.toString().getBytes("UTF-8"));
        startServer();
    }

    void startServer() throws Exception {
        // The server listens at the API base URL from the app's string resources, the same address
        // the library reads.
        server = new CardServer(context.getString(R.string.vc_apiBaseUrl), cardsFile);
    }

    @After
    public void stopCardServer() {
        // The cards are cleared only after the server is stopped, since clearing works on local
        // data; ApduService's card is dropped next and then the temp files.
        server.stop();
        for (String cardId : new String[] {BEHAVIOR_CARD, AGENT_CARD, SECOND_AGENT_CARD}) {
            VirtualCard.clearVirtualCard(cardId, context);
        }
        ApduService.setVirtualCard(null);
        // Only the two files written at setup are in the directory, so deleting them leaves it
        // empty and removable.
        for (File file : dir.listFiles()) {
            file.delete();
        }
        dir.delete();
    }

    /**
     * Carries all five sample credentials; a test that needs another value overrides one, as
     * AgentStateTest does with walletTokenSecret.
     */
    VirtualCardBuilder.IBuild builder(String cardId) {
        return VirtualCardBuilder.cardId(cardId).context(context).virtualCardMessaging(messaging)
                .deviceHardwareId(DEVICE).walletAccessToken(TOKEN).walletTokenSecret(TOKEN_SECRET)
                .mobileAppConsumerKey(CONSUMER_KEY).mobileAppConsumerSecret(CONSUMER_SECRET);
    }

    /** Stores the sample wallet's credentials as the defaults. */
    void storeDefaults() throws Exception {
        DefaultCredentials.getSetter().deviceHardwareId(DEVICE).walletAccessToken(TOKEN)
                .walletTokenSecret(TOKEN_SECRET).mobileAppConsumerKey(CONSUMER_KEY)
                .mobileAppConsumerSecret(CONSUMER_SECRET).store(context);
    }

    /** Loads the card and waits until its agent is created. */
    VirtualCard load(String cardId) throws Exception {
        VirtualCard card = builder(cardId).build();
        card.load();
        awaitCreated(card);
        return card;
    }

    /**
     * Waits until the loaded card's agent is created, which ends with the card's registration for
     * push messages right after message 23, and returns the codes of the messages until then.
     */
    List<Short> awaitCreated(VirtualCard card) throws Exception {
        // Polls up to 1000 times at 10 ms, about ten seconds, for the card to appear in the push
        // map, and then returns either way without failing.
        List<Short> codes = awaitCode(VirtualCardMessaging.CARD_CREATION_COMPLETED);
        for (int i = 0; i < 1000 && pushRegistered(card.getVirtualCardId()) != card; i++) {
            Thread.sleep(10);
        }
        return codes;
    }

    private static VirtualCard pushRegistered(String cardId) {
        // The map is read while holding the lock on the VirtualCardGcmNotificationManager class.
        synchronized (VirtualCardGcmNotificationManager.class) {
            Map<String, VirtualCard> cards = ReflectionHelpers.getStaticField(VirtualCardGcmNotificationManager.class, "cards");
            return cards.get(cardId);
        }
    }

    /** Waits for the agent's next callback and returns it. */
    String awaitEvent() throws InterruptedException {
        // poll gives null after ten seconds without a callback, which fails the test with "no
        // agent callback".
        String event = TestAgent.events.poll(10, TimeUnit.SECONDS);
        assertNotNull("no agent callback", event);
        return event;
    }

    /** Waits for a message with the code, and returns the codes of the messages before it too. */
    List<Short> awaitCode(short code) throws InterruptedException {
        // For queued messages A, B and the wanted code, it returns [A, B, code]; any messages
        // after that stay queued for the next call.
        List<Short> codes = new ArrayList<>();
        while (true) {
            VirtualCardMessaging.Message message = messages.poll(10, TimeUnit.SECONDS);
            assertNotNull("no message " + code + " after " + codes, message);
            codes.add(message.getCode());
            if (message.getCode() == code) {
                return codes;
            }
        }
    }
}
