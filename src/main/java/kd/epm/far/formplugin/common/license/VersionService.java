/*
 * Reads product version rows from the metadata database and reduces them to at most two entries:
 * the cosmic_bos row first, then the constellation row with the highest version. A failure is
 * logged, and the list built so far is returned instead of an exception.
 */
package kd.epm.far.formplugin.common.license;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class VersionService {

    private static Log logger = LogFactory.getLog(VersionService.class);

    public static List<Version> getVersionInfos()
    {
        String sql = "select fid, fproductnumber, fversion, fupgradetime from t_bas_industry_version where fproductnumber = 'cosmic_bos' or fproductnumber like 'constellation_%';";
        List<Version> versions = new ArrayList<>();
        try{
            List<Version> allVersion = DB.query(DBRoute.meta, sql, resultSet -> {
                List<Version> result = new ArrayList<>(resultSet.getRow());
                while (resultSet.next()) {
                    Version version = new Version();
                    version.setId(resultSet.getString("fid"));
                    version.setVersion(resultSet.getString("fversion"));
                    version.setProductNumber(resultSet.getString("fproductnumber"));
                    version.setUpgradeTime(resultSet.getDate("fupgradetime"));
                    result.add(version);
                }

                return result;
            });
            Iterator<Version> iterator = allVersion.iterator();
            while(iterator.hasNext())
            {
                Version v = iterator.next();
                if ("cosmic_bos".equals(v.getProductNumber()))
                {
                    versions.add(v);
                    // Stops at the first cosmic_bos row. Version does not override equals, so
                    // removeAll drops only that same object from allVersion.
                    break;
                }
            }
            allVersion.removeAll(versions);
            // Versions compare as strings, so "9.0" ranks above "10.0". A null fversion makes the
            // comparator throw, and the catch logs it.
            Optional<Version> reduce = allVersion.stream().max(Comparator.comparing(Version::getVersion));
            reduce.ifPresent(versions::add);
        }
        catch (Exception ex)
        {
            logger.error("查询发布版本信息异常...", ex);
        }
        return versions;
    }
}
