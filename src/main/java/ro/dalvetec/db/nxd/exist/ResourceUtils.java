package ro.dalvetec.db.nxd.exist;

/**
 * {@link ExistResourceUtil} under the name the resource nodes use.
 */
class ResourceUtils extends ExistResourceUtil {
}
