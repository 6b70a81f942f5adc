/*
 * Parses the XML string of a GENA LastChange event into a map from variable name to value, then
 * calls onValuesUpdated. Subclasses read the map through the typed getters. The map is cleared at
 * each parse, so it holds only the latest event. Malformed XML is retried once after its entities
 * are repaired. If it still fails, onLastChangeError is called, and onValuesUpdated then runs with
 * whatever was parsed.
 */
package com.evvera.upnp.av.service;

import com.evvera.upnp.common.ServiceSubscription;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import org.jupnp.model.meta.Service;
import org.jupnp.model.meta.StateVariable;
import org.jupnp.model.meta.StateVariableAllowedValueRange;
import org.jupnp.model.state.StateVariableValue;
import org.seamless.xml.XmlPullParserUtils;

public abstract class LastChangeSubscriptionCallback extends ServiceSubscription {
    private static final Logger logger = Logger.getLogger(LastChangeSubscriptionCallback.class.getName());

    /**
     * Written only by parseLastChange. For each name, the first value in an event wins.
     */
    protected Map<String, String> lastChangeValues  = new HashMap<>();

    public LastChangeSubscriptionCallback(Service service, org.jupnp.controlpoint.ControlPoint controlPoint) {
        super(service, controlPoint);
    }

    protected abstract void onLastChangeError(String lastChangeStr, Exception e, String source);

    private void parseLastChange(String lastChangeStr) throws Exception {
        XmlPullParser parser = XmlPullParserUtils.createParser(lastChangeStr);
        lastChangeValues.clear();
        // Moves to the root element. The loop then visits every nested start tag, so the variables
        // of all InstanceIDs are flattened into one map.
        parser.nextTag();

        String lprefix = service.getDevice().getDetails().getFriendlyName();

        while (true) {

            int eventType = parser.next();

            if (eventType == XmlPullParser.START_TAG){
                String varName = parser.getName();
                if("InstanceID".equals(varName))
                    continue;

                // The value comes from the un-namespaced "val" attribute. A tag without it is
                // skipped.
                String varVal = parser.getAttributeValue(null, "val");
                if(varVal==null) {
                    logger.warning(String.format("discarding LastChange varibale name=%s with no value", varName));
                    continue;
                }

                // Duplicates, such as the same variable under a second InstanceID, keep the first
                // value.
                if(lastChangeValues.containsKey(varName)) {
                    if (org.jupnp.model.ModelUtil.ANDROID_RUNTIME)
                        logger.warning(String.format("%s: ignoring duplicate LastChange value %s: %s", lprefix, varName, varVal));
                    continue;
                }

                // Variables unknown to the service description are still stored; they are only
                // logged.
                StateVariable sv = getService().getStateVariable(varName);

                if(sv==null) {
                    if (org.jupnp.model.ModelUtil.ANDROID_RUNTIME)
                        logger.warning(String.format("%s: unknown state variable found in LastChange: %s", lprefix, varName));
                } else {
                    // values of state variables with an allowed range are checked against it
                    StateVariableAllowedValueRange range = sv.getTypeDetails().getAllowedValueRange();
                    // Example: for Volume with range 0–100, "150" is discarded as out of range and
                    // "abc" as non-numeric.
                    if(range!=null) {
                        try {
                            long longVal = Long.parseLong(varVal);
                            if (!range.isInRange(longVal)) {
                                logger.warning(String.format("%s: discarding LastChange state variable not in range: %s=%s (%s)", lprefix, varName, varVal, range));
                                continue;
                            }
                        } catch (NumberFormatException ex) {
                            logger.warning(String.format("%s: discarding LastChange state variable with range and invalid numeric value: %s=%s", lprefix, varName, varVal));
                            continue;
                        }
                    }
                }

                lastChangeValues.put(varName, varVal);
                if (org.jupnp.model.ModelUtil.ANDROID_RUNTIME)
                    logger.info(String.format("%s: %s: %s", lprefix, varName, varVal));
            }
            else if(eventType==XmlPullParser.END_DOCUMENT)
                break;
        }

    }

    /**
     * One retry, after repairing the XML entities. A second XmlPullParserException propagates to
     * updateState.
     */
    private void parseLastChangeSafely(String lastChangeStr) throws Exception  {
        try {
            parseLastChange(lastChangeStr);
        } catch (XmlPullParserException ex) {
            logger.warning("error parsing LastChange: " + ex);
            lastChangeStr = XmlPullParserUtils.fixXMLEntities(lastChangeStr); // fix broken XML
            parseLastChange(lastChangeStr);
        }
    }

    protected Boolean getBooleanValue(String name) {
        String val = getValue(name);
        // Example: "1", "true" and "yes" give true; "0", "false" and "TRUE" give false, because
        // the match is case-sensitive. An absent value gives null.
        return val==null?null:(val.equals("1") || val.equals("true") || val.equals("yes"));
    }

    /**
     * Returns null both when the value is absent and when it is not a valid long.
     */
    protected Long getLongValue(String name) {
        String val = getValue(name);
        if(val==null)
            return null;
        try {
            return Long.parseLong(val);
        } catch (NumberFormatException ex) {
            logger.warning("cannot parse long value: " + val);
            return null;
        }
    }

    protected String getValue(String name) {
        return lastChangeValues.get(name);
    }

    @Override
    public void updateState(Map<String, StateVariableValue> stateValues) {
        org.jupnp.model.VariableValue lastChange = stateValues.get("LastChange");

        // Events without a LastChange value, or with a null one, are ignored, and onValuesUpdated
        // is not called.
        if(lastChange == null)
            return;

        String lastChangeStr = (String) lastChange.getValue();
        if(lastChangeStr==null)
            return;

        try {
            parseLastChangeSafely(lastChangeStr);
        } catch (Exception ex) {
            logger.warning(String.format(Locale.ROOT, "error parsing LastEvent (variables parsed: %d) : %s", lastChangeValues.size(), ex));
            onLastChangeError(lastChangeStr, ex, "LastChangeSubscriptionCallback");
        }

        // Runs even after a parse error, so subclasses may see a partial map.
        onValuesUpdated();
    }

    protected abstract void onValuesUpdated();
}
