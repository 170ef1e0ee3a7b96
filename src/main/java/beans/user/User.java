/*
 * Resolves the people under the caller's subordinate departments. Department ids come from
 * Department.getSubDepartmentIds, and the sys_hr rows in those departments give user ids or hr
 * ids. User ids are then mapped to enterprise ids through sys_enterprise_hr. Each step returns an
 * empty list straight away when the step before it found nothing.
 */
package beans.user;

import beans.department.Department;
import common.Controller;
import common.YosException;
import common.data.QuerySQL;
import common.data.SQLFactory;

import java.util.ArrayList;

public class User {

    /**
     * 下级部门中的用户id
     */
    public static ArrayList<Long> getSubUserIds(Controller controller) throws YosException {
        return getSubHrColumn(controller, "userid");
    }

    /**
     * 下级部门中的人员id
     */
    public static ArrayList<Long> getSubHrIds(Controller controller) throws YosException {
        return getSubHrColumn(controller, "hrid");
    }

    /**
     * 下级部门中的用户所属企业id
     */
    public static ArrayList<Long> getSubEnterpriseids(Controller controller) throws YosException {
        ArrayList<Long> userids = getSubUserIds(controller);
        if (userids.isEmpty()) {
            return new ArrayList<>();
        }
        QuerySQL querySQL = SQLFactory.createQuerySQL(controller, "sys_enterprise_hr", "sys_enterpriseid").setSiteid(controller.siteid);
        querySQL.setWhere("userid", userids.toArray());
        return querySQL.query().toArrayList("sys_enterpriseid", new ArrayList<Long>());
    }

    /**
     * column is used both as the selected field and in the not-null filter, so it must be a real
     * sys_hr column such as userid or hrid. Rows where it is null are dropped from the result.
     */
    private static ArrayList<Long> getSubHrColumn(Controller controller, String column) throws YosException {
        ArrayList<Long> departmentids = Department.getSubDepartmentIds(controller);
        if (departmentids.isEmpty()) {
            return new ArrayList<>();
        }
        QuerySQL querySQL = SQLFactory.createQuerySQL(controller, "sys_hr", column).setSiteid(controller.siteid);
        querySQL.setWhere("departmentid", departmentids.toArray()).setWhere(column + " is not null");
        return querySQL.query().toArrayList(column, new ArrayList<Long>());
    }
}
