/*
 * Keeps a versioned register in MongoDB in which records are never overwritten. An update closes
 * the current version by stamping end_active_timestamp on it and then inserts a merged copy as the
 * new version. Callers first connect the injected configuration through one of the environment
 * methods, then read with queryRegister and write with updateRegister. updateRegister finds the
 * active version and either inserts a first version through addDocument or builds the next one
 * through updateRegisterDocument and createDifferenceDoc.
 */
package je.dvs.echo;

import com.mongodb.BasicDBObject;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Sorts;
import com.mongodb.util.JSON;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import je.dvs.echo.Config.MongoConfiguration;

import org.apache.camel.json.simple.JsonObject;
import org.bson.Document;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.autoconfigure.data.mongo.MongoDataAutoConfiguration;
import org.springframework.boot.autoconfigure.mongo.MongoAutoConfiguration;
import org.springframework.context.annotation.Import;
import org.springframework.stereotype.Component;

@Component
@EnableAutoConfiguration(exclude = { MongoAutoConfiguration.class, MongoDataAutoConfiguration.class })
@Import(Config.MongoConfiguration.class)
public class registerUpdate {

	@Autowired
	MongoConfiguration configuration;

	final String PARENTIDNAME = "_parentid";
	final String ID = "_id";
	final String TIMESTAMP = "timestamp";
	// A version that has this field is closed, and one without it is active.
	final String ENDACTIVE = "end_active_timestamp";

	public void environment(String database, String user, String password, Integer port, String host) {
		configuration.setDatabase(database);
		configuration.setUser(user);
		configuration.setPassword(password);
		configuration.setPort(port);
		configuration.setHost(host);
		// connect runs after all setters, so the connection uses the new values.
		configuration.connect();
	}

	public void environment(String uri) {
		configuration.setUri(uri);
		configuration.connect();
	}

	public void setConfiguration(MongoConfiguration configuration) {
		this.configuration = configuration;
	}

	public <T> List<Document> queryRegister(JsonObject jsonobject, String collectionName) {
		assert jsonobject != null : "Query parameter missing.";

		MongoCollection collection = configuration.getDatabase().getCollection(collectionName);
		List<Document> newdocs = new ArrayList<Document>();

		try {
			BasicDBObject query;
			// get the BasicDBobject from the passed in Object
			if (jsonobject.containsKey("mongo_query_raw")) {
				String queryString = jsonobject.get("mongo_query_raw").toString();
				// The cast fails if the JSON text is not an object, for example an array.
				query = (BasicDBObject) JSON.parse(queryString);

			} else {
				String queryString = jsonobject.get("mongo_query").toString();
				query = (BasicDBObject) JSON.parse(queryString);
				query.put(ENDACTIVE, new BasicDBObject("$exists", false));
			}

			List<Document> documents = (List<Document>) collection.find(query).into(new ArrayList<Document>());
			// populate it into the response array
			for (Document doc : documents) {
				newdocs.add(doc);
			}
		} catch (Exception e) {
			System.out.println("e  " + e.getLocalizedMessage());
			throw e;
		}
		return newdocs;
	}

	public Document updateRegister(String jsonString, String idName, String idValue, String collectionName) {
		assert idName != null && !idName.isEmpty() : "Document ID is missing.";
		assert idValue != null && !idValue.isEmpty() : "Document ID is missing.";

		Document doc = Document.parse(jsonString);
		// The update is rejected unless some field holds a value other than null or the text
		// "null" in any case; for example {"a":null,"b":"NULL"} throws AssertionError.
		boolean isValidValueUpdate = false;
		for (Map.Entry<String, Object> entry : doc.entrySet()) {
			Object value = entry.getValue();
			if ((value != null) && !(value.toString().equalsIgnoreCase("null"))) {
				isValidValueUpdate = true;
				break;
			}
		}
		if (!isValidValueUpdate) {
			throw new AssertionError("There are no values to update!");
		}

		MongoCollection collection = configuration.getDatabase().getCollection(collectionName);

		BasicDBObject whereOnID = new BasicDBObject();
		whereOnID.put(idName, idValue);
		whereOnID.put(ENDACTIVE, new BasicDBObject("$exists", false));
		// Newest timestamp comes first, so get(0) is the latest active version when more than one
		// matches.
		List<Document> documents = (List<Document>) collection.find(whereOnID)
				.sort(Sorts.descending(TIMESTAMP))
				.into(new ArrayList<Document>());

		if (documents.isEmpty()) {
			// With no active version, the caller's document becomes the first version once the id
			// and a timestamp are added.
			addDocument(collection, idName, doc, idValue);
		} else {
			assert documents.size() == 1 : "Multiple documents have been found with id " + idValue;
			final Document parent = documents.get(0);
			// The old version is closed before the merged copy is inserted; the method returns the
			// caller's update document, not the stored version.
			addToRegister(collection, updateRegisterDocument(collection, idName, doc, parent));
		}

		return doc;
	}

	public Document addDocument(MongoCollection collection, String UUIDName, Document newdoc, String uuid) {
		ZonedDateTime dt = ZonedDateTime.now(ZoneOffset.UTC);
		newdoc.put(UUIDName, uuid);
		newdoc.put(TIMESTAMP, dt.toInstant().toEpochMilli());
		Boolean retvalue = addToRegister(collection, newdoc);
		assert retvalue : "Unable to add to the register. Collection or document are null";
		return newdoc;
	}

	public Document updateRegisterDocument(MongoCollection collection, String UUIDName, Document update,
			Document parentdoc) {

		ZonedDateTime dt = ZonedDateTime.now(ZoneOffset.UTC);
		Object id = parentdoc.getObjectId(ID);
		// Removing _id lets the inserted copy receive a fresh _id instead of reusing the parent's.
		parentdoc.remove(ID);

		Document newdoc = createDifferenceDoc(parentdoc, update, false);

		BasicDBObject searchObject = new BasicDBObject(ID, id);
		// The same millisecond value becomes the new version's timestamp, so the old version's end
		// equals the new version's start.
		collection.updateOne(searchObject,
				new BasicDBObject("$set", new BasicDBObject(ENDACTIVE, dt.toInstant().toEpochMilli())));

		newdoc.put(UUIDName, parentdoc.get(UUIDName));
		newdoc.put(TIMESTAMP, dt.toInstant().toEpochMilli());

		return newdoc;

	}

	private Document createDifferenceDoc(Document merge, Document updatedoc, boolean differenceOnly) {

		// A JSON round trip gives a separate full copy of the parent, so later puts leave the
		// parent untouched.
		Document newdoc = differenceOnly ? new Document() : Document.parse(merge.toJson());

		for (Map.Entry<String, Object> entry : updatedoc.entrySet()) {
			String key = entry.getKey();
			Object value = updatedoc.get(key);
			if ((value != null) && !(value.toString().equalsIgnoreCase("null"))) {
				// This compares references, so equal but distinct values are still written.
				if (merge.get(key) == value) {
					continue;
				}

				if (merge.containsKey(key)) {
					newdoc.put(key, updatedoc.get(key));
				} else {
					newdoc.append(key, updatedoc.get(key));
				}
			}
		}
		return newdoc;
	}

	public boolean addToRegister(MongoCollection collection, Document doc) {
		// Returns false instead of throwing when either argument is null; addDocument asserts on
		// that result.
		if ((collection != null) && (doc != null)) {
			collection.insertOne(doc);
			return true;
		}
		return false;
	}

}
