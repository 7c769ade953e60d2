// Stand-in for Luban's top.zibin.luban.CompressionPredicate (not served by Maven Central).
package top.zibin.luban;

public interface CompressionPredicate {
    /** False leaves the file at this path as it is. */
    boolean apply(String path);
}
