/*
 * Holds the drp route that the account helpers pass on every DB call.
 */
package kd.occ.ocbase.common.constants;

import kd.bos.db.DBRoute;

public class DBRouteConst {

    public static final DBRoute DRP = new DBRoute("drp");
}
