package mellevex.layout.validator;

import mellevex.imtables.IMBaseFieldManager;
import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.DBLayoutFactory;
import mellevex.types.IMType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Collects the mandatory fields a layout lacks: LayoutPart.checkMandatory reports each field a part
 * holds, and the fields of the mandatory set never reported are missing.
 */
public class Validator {

    /** field data option of a field every study edit layout must hold */
    public static final String MANDATORY = "mandatory";

    private final Set<String> m_mandatory;

    /**
     * Only membership is asked, so the order of reports does not matter.
     */
    private final Set<String> m_present = new HashSet<String>();

    /** @param mandatoryFields the field ids the layout must hold */
    public Validator(Collection<String> mandatoryFields) {
        // LinkedHashSet keeps the given order for getMissingFields and drops duplicates.
        m_mandatory = new LinkedHashSet<String>(mandatoryFields);
    }

    /**
     * The validator of a layout type: the study edit layouts must hold the study fields marked
     * mandatory=true in the field data; other layouts need none.
     */
    public static Validator forLayoutType(String layoutType) {
        List<String> mandatory = new ArrayList<String>();
        // A null layout type, or any type other than the study edit layout, gets no mandatory
        // fields.
        if (layoutType != null && LayoutPart.getShortLayoutType(layoutType).equals(LayoutPart.STUDYEDITLAYOUT)) {
            for (String colid : IMBaseFieldManager.getColidSet(DBLayoutFactory.studyTable))
                if ("true".equals(IMType.getFieldConfProperty(colid, MANDATORY))) mandatory.add(colid);
        }
        return new Validator(mandatory);
    }

    /** Called by a part holding the field. */
    public void fieldPresent(String fieldID) {
        // null is ignored. Reports of fields that are not mandatory are kept but never affect the
        // result.
        if (fieldID != null) m_present.add(fieldID);
    }

    /** @return the mandatory fields no part reported, in the order they were given */
    public List<String> getMissingFields() {
        List<String> missing = new ArrayList<String>();
        for (String field : m_mandatory)
            if (!m_present.contains(field)) missing.add(field);
        return missing;
    }
}
