package mellevex.layout.datasource;

import mellevex.imsession.IMSession;

import java.util.List;

/**
 * Layout data source of the notification mail: the new studies of a list, seen with a user's rights.
 */
public class NotifyDataSource extends LayoutDataSource {

    private String m_key;

    private String m_listLabel;

    private List<String> m_studies;

    private String m_rights;

    public NotifyDataSource(IMSession session, String key, String listLabel, List<String> studies, String rights) {
        super(session);
        m_key = key;
        m_listLabel = listLabel;
        m_studies = studies;
        m_rights = rights;
    }
}
