// Stand-in for a MongoDB server: its data kept in memory by mongo-java-server, with the SCRAM-SHA-1 sign-in of one user.
package je.dvs.echo;

import static java.nio.charset.StandardCharsets.UTF_8;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import de.bwaldvogel.mongo.bson.BinData;
import de.bwaldvogel.mongo.bson.Document;

import io.netty.channel.Channel;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class MongoStandIn extends MemoryBackend {

	final String user;
	final byte[] salt = new byte[16];
	final byte[] clientKey;
	final byte[] storedKey;
	final byte[] serverKey;
	final Map<Channel, String> conversations = new ConcurrentHashMap<>();

	public MongoStandIn(String user, String password) throws Exception {
		this.user = user;
		new SecureRandom().nextBytes(salt);
		byte[] digest = MessageDigest.getInstance("MD5").digest((user + ":mongo:" + password).getBytes(UTF_8));
		byte[] saltedPassword = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(
				new PBEKeySpec(String.format("%032x", new BigInteger(1, digest)).toCharArray(), salt, 4096, 160))
				.getEncoded();
		clientKey = hmac(saltedPassword, "Client Key");
		storedKey = MessageDigest.getInstance("SHA-1").digest(clientKey);
		serverKey = hmac(saltedPassword, "Server Key");
	}

	static byte[] hmac(byte[] key, String text) {
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(key, "HmacSHA1"));
			return mac.doFinal(text.getBytes(UTF_8));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static Document refused() {
		return new Document("ok", 0.0).append("code", 18).append("errmsg", "Authentication failed.");
	}

	@Override
	public Document handleCommand(Channel channel, String database, String command, Document query) {
		if (!command.equals("saslStart") && !command.equals("saslContinue")) {
			return super.handleCommand(channel, database, command, query);
		}
		String message = new String(((BinData) query.get("payload")).getData(), UTF_8);
		String state = conversations.remove(channel);
		boolean done = command.equals("saslContinue") && "".equals(state);
		String reply = "";
		if (command.equals("saslStart")) {
			String[] bare = message.substring(3).split(",");
			if (!bare[0].equals("n=" + user)) {
				return refused();
			}
			reply = bare[1] + UUID.randomUUID() + ",s=" + Base64.getEncoder().encodeToString(salt) + ",i=4096";
			conversations.put(channel, message.substring(3) + "," + reply);
		} else if (!done) {
			int proofAt = message.lastIndexOf(",p=");
			String authMessage = state + "," + message.substring(0, proofAt);
			byte[] proof = hmac(storedKey, authMessage);
			for (int i = 0; i < proof.length; i++) {
				proof[i] ^= clientKey[i];
			}
			if (!MessageDigest.isEqual(proof, Base64.getDecoder().decode(message.substring(proofAt + 3)))) {
				return refused();
			}
			reply = "v=" + Base64.getEncoder().encodeToString(hmac(serverKey, authMessage));
			conversations.put(channel, "");
		}
		return new Document("conversationId", 1).append("done", done)
				.append("payload", new BinData(reply.getBytes(UTF_8))).append("ok", 1.0);
	}

	public static void main(String[] args) throws Exception {
		new MongoServer(new MongoStandIn(args[1], args[2])).bind("localhost", Integer.parseInt(args[0]));
	}
}
