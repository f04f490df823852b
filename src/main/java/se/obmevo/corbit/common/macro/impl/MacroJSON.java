/*
 * Renders the value stored under the key in the second parameter of the JSON text in the first
 * parameter, using org.json. When the text starts with "[", only the array's first element is
 * used, and it is wrapped into a JSONObject if it is not one already. Every parse or lookup
 * failure is swallowed and yields an empty token, as does an empty first parameter. For example,
 * {"a":[1,2]} with key "a" renders "[1,2]".
 */
package se.obmevo.corbit.common.macro.impl;

import java.text.ParseException;

import org.json.JSONArray;
import org.json.JSONObject;

import se.obmevo.corbit.common.macro.ACorbitMacro;
import se.obmevo.corbit.common.macro.AMacroResult;
import se.obmevo.corbit.common.macro.MacroResultContainer;

public class MacroJSON extends ACorbitMacro {
    // ------------------------------------------------------------------------------------------
    /**
     * Opimization.
     */
    private static final long serialVersionUID = 1L;

    // ------------------------------------------------------------------------------------------
    /**
     * Return the name used in click, e.g. "DATE".
     */
    @Override
    public String getMacroName() {
        return ("JSON");
    }

    // ------------------------------------------------------------------------------------------
    /**
     * Render a real macro.
     */
    @Override
    protected void renderMacroImpl(MacroResultContainer inResult)
        throws ParseException {
        // VAR
        JSONObject json = null;
        Object objJson = null;
        // RENDER
        renderParameters();
        // An empty first parameter skips both parsing and lookup, leaving objJson null.
        if (getRenderedParameter(0).length() > 0) {
            // PARSE JSON OBJECT
            try {
                if (getRenderedParameter(0).toString().startsWith("[")) {
                    JSONArray jsonArray = new JSONArray(getRenderedParameter(0).toString());
                    // A first element that is a JSONObject is used directly; any other element is
                    // handed to the JSONObject constructor instead of being rejected.
                    json = jsonArray.get(0) instanceof JSONObject ? jsonArray.getJSONObject(0) : new JSONObject(jsonArray.get(0));
                } else {
                    json = new JSONObject(getRenderedParameter(0).toString());
                }
            } catch (Exception e) {
            }
            // PARSE KEY
            try {
                // If parsing failed, json is null and the NullPointerException thrown here is
                // caught too; a missing key makes get throw JSONException, also caught, so objJson
                // stays null in both cases.
                objJson = json.get(getRenderedParameter(1).toString());
            } catch (Exception e) {
            }
        }
        // RETURN
        inResult.addPart(AMacroResult.createStringToken(objJson == null ? "" : objJson.toString()));
        // CLEAN
        json = null;
        objJson = null;
    }
}
