package je.dvs.echo;

import static org.junit.jupiter.api.Assertions.*;

import com.mongodb.MongoSecurityException;

import de.bwaldvogel.mongo.MongoServer;

import java.util.List;

import org.apache.camel.json.simple.JsonObject;
import org.bson.Document;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringApplication;

class RegisterUpdateTest {

	static MongoServer server;
	static int port;
	registerUpdate register;

	@BeforeAll
	static void startServer() throws Exception {
		server = new MongoServer(new MongoStandIn("user", "secret"));
		port = server.bind().getPort();
	}

	@AfterAll
	static void stopServer() {
		server.shutdownNow();
	}

	@BeforeEach
	void startSpring() {
		register = SpringApplication.run(registerUpdate.class).getBean(registerUpdate.class);
	}

	List<Document> query(String kind, String query, String collection) {
		JsonObject json = new JsonObject();
		json.put(kind, query);
		return register.queryRegister(json, collection);
	}

	@Test
	void registersAndUpdatesByUri() {
		register.environment("mongodb://user:secret@localhost:" + port + "/echo");
		register.updateRegister("{\"name\":\"Ann\",\"age\":30}", "uuid", "p1", "people");
		register.updateRegister("{\"name\":\"Bob\"}", "uuid", "p2", "people");
		List<Document> first = query("mongo_query", "{\"uuid\":\"p1\"}", "people");
		assertEquals(1, first.size());
		assertNotNull(first.get(0).get("timestamp"));

		register.updateRegister("{\"age\":31,\"name\":null}", "uuid", "p1", "people");
		List<Document> current = query("mongo_query", "{\"uuid\":\"p1\"}", "people");
		assertEquals(1, current.size());
		assertEquals("Ann", current.get(0).get("name"));
		assertEquals(31, current.get(0).get("age"));
		assertFalse(current.get(0).containsKey("end_active_timestamp"));

		List<Document> history = query("mongo_query_raw", "{\"uuid\":\"p1\"}", "people");
		assertEquals(2, history.size());
		assertEquals(30, history.get(0).get("age"));
		assertTrue(history.get(0).containsKey("end_active_timestamp"));
		assertEquals("Bob", query("mongo_query", "{\"uuid\":\"p2\"}", "people").get(0).get("name"));
	}

	@Test
	void connectsByParts() {
		register.environment("mongodb://user:secret@localhost:" + port + "/echo");
		register.environment("echo", "user", "wrong", port, "localhost");
		assertThrows(MongoSecurityException.class,
				() -> register.updateRegister("{\"name\":\"Cy\"}", "uuid", "p4", "people"));
		register.environment("echo", "user", "secret", port, "localhost");
		register.updateRegister("{\"name\":\"Cy\"}", "uuid", "p4", "people");
		assertEquals("Cy", query("mongo_query", "{\"uuid\":\"p4\"}", "people").get(0).get("name"));
	}

	@Test
	void rejectsMistakes() {
		register.environment("mongodb://user:secret@localhost:" + port + "/echo");
		AssertionError missingId = assertThrows(AssertionError.class,
				() -> register.updateRegister("{\"a\":1}", "uuid", "", "people"));
		assertEquals("Document ID is missing.", missingId.getMessage());
		AssertionError noValues = assertThrows(AssertionError.class,
				() -> register.updateRegister("{\"a\":null}", "uuid", "p3", "people"));
		assertEquals("There are no values to update!", noValues.getMessage());
		assertThrows(RuntimeException.class, () -> query("mongo_query", "{uuid:", "people"));
	}
}
