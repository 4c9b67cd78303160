package mellevex.layout.datasource;

import mellevex.imsession.IMSession;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.layout.datasource.pointer.SourcePointer;

import java.util.List;

/**
 * Layout data source of the notification mail: the new studies of a list, seen with a user's rights;
 * the studies repeat ("study"), each giving the study table's values.
 */
public class NotifyDataSource extends LayoutDataSource {

    private String m_key;

    private String m_listLabel;

    private List<String> m_studies;

    private String m_rights;

    private int m_pointer = 0;

    /** the record of the study at m_pointer, read when first asked */
    private StudyDataSource m_study;

    public NotifyDataSource(IMSession session, String key, String listLabel, List<String> studies, String rights) {
        super(session);
        m_key = key;
        m_listLabel = listLabel;
        m_studies = studies;
        m_rights = rights;
    }

    /** The value of the current study; null when there is none. */
    protected String getValue_(FieldPointer fPoint) {
        try {
            if (m_study == null)
                m_study = new StudyDataSource(getSession(), m_studies.get(m_pointer));
            return m_study.getValue(fPoint);
        } catch (Exception e) {
            return null;
        }
    }

    public int getRepeatCount(SourcePointer sPoint) {
        return m_studies.size();
    }

    public int getRepeatPointer(SourcePointer sPoint) {
        return m_pointer;
    }

    public void setRepeatPointer(SourcePointer sPoint, int iPointer) {
        m_pointer = iPointer;
        m_study = null;
    }
}
