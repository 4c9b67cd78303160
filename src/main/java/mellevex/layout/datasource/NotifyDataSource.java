package mellevex.layout.datasource;

import mellevex.imsession.IMSession;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.layout.datasource.pointer.SourcePointer;

import java.util.List;

/**
 * Layout data source of the notification mail: the new studies of a list; the studies repeat
 * ("study"), each giving the study table's values. The key, the list label and the rights the
 * mail is made for are not needed to show them.
 */
public class NotifyDataSource extends LayoutDataSource {

    private List<String> m_studies;

    private int m_pointer = 0;

    /** the record of the study at m_pointer, read when first asked */
    private StudyDataSource m_study;

    public NotifyDataSource(IMSession session, String key, String listLabel, List<String> studies, String rights) {
        super(session);
        m_studies = studies;
    }

    /** The value of the current study; null when there is none. */
    protected String getValue_(FieldPointer fPoint) {
        try {
            // The study is loaded on first use for each pointer. setRepeatPointer drops it.
            if (m_study == null)
                m_study = new StudyDataSource(getSession(), m_studies.get(m_pointer));
            return m_study.getValue(fPoint);
        } catch (Exception e) {
            return null;
        }
    }

    public int getRepeatCount(SourcePointer sPoint) {
        // sPoint is ignored, so every repeating area walks the same list of studies.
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
