/*
 * Groups ConfigService entries as a drawer folder: getChildren exposes the services list as
 * ContentDrawerListItem children, built once and cached in the inherited children field.
 */
package flipboard.model;

import java.util.ArrayList;
import java.util.List;

public class ConfigServices extends ContentDrawerListItemBase {

    public List<ConfigService> services;

    public List<ConfigService> readLaterServices;

    @Override
    public List<ContentDrawerListItem> getChildren() {
        // Once children is cached, later changes to services are not reflected.
        if (children != null) {
            return children;
        } else {
            children = new ArrayList<ContentDrawerListItem>();
            if (services == null) {
                return children;
            }
            children = new ArrayList<ContentDrawerListItem>();
            for (ConfigService configService : services) {
                children.add(configService);
            }

            return children;
        }
    }

    @Override
    public int getItemType() {
        return 6;
    }
}
