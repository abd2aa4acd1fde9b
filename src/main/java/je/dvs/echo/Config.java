package je.dvs.echo;

import com.mongodb.MongoClient;
import com.mongodb.MongoClientOptions;
import com.mongodb.MongoClientURI;
import com.mongodb.MongoCredential;
import com.mongodb.ServerAddress;
import com.mongodb.client.MongoDatabase;

public class Config {

	public static class MongoConfiguration {

		String database;
		String user;
		String password;
		Integer port;
		String host;
		String uri;
		MongoDatabase mongoDatabase;

		public void setDatabase(String database) {
			this.database = database;
		}

		public void setUser(String user) {
			this.user = user;
		}

		public void setPassword(String password) {
			this.password = password;
		}

		public void setPort(Integer port) {
			this.port = port;
		}

		public void setHost(String host) {
			this.host = host;
		}

		public void setUri(String uri) {
			this.uri = uri;
		}

		public void connect() {
			MongoClient client;
			String name = database;
			if (uri != null) {
				MongoClientURI clientUri = new MongoClientURI(uri);
				client = new MongoClient(clientUri);
				name = clientUri.getDatabase();
				uri = null;
			} else {
				client = new MongoClient(new ServerAddress(host, port),
						MongoCredential.createCredential(user, database, password.toCharArray()),
						MongoClientOptions.builder().build());
			}
			mongoDatabase = client.getDatabase(name);
		}

		public MongoDatabase getDatabase() {
			return mongoDatabase;
		}
	}
}
