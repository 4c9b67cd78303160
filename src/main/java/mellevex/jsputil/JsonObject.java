package mellevex.jsputil;

/** An object that writes itself as JSON (see JSHelper.toJSON). */

public interface JsonObject
{
    String toJSON();
}
