package edm;

/** An application data object (edm.*), which the cache keeps as JSON in an ElementWrapper. */
public class Customer {
	private String name;
	private int level;

	public Customer() {
	}

	public Customer(String name, int level) {
		this.name = name;
		this.level = level;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}
}
