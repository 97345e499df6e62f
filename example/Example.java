import com.glide.util.GlideProperties;
import com.glide.util.XMLDocument;

/**
 * The library's short example: parse an XML text, keep a value as a property and read it back.
 */
public class Example {
	public static void main(String[] args) {
		XMLDocument doc = new XMLDocument();
		doc.parse("<agent><name>mid1</name><port>8080</port></agent>");
		GlideProperties.set("example.port", doc.selectSingleNodeText("/agent/port"));
		System.out.println(doc.selectSingleNodeText("/agent/name") + " listens on port "
				+ GlideProperties.getInt("example.port", 0));
	}
}
