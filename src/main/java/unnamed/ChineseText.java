/*
 * Chinese forms of the loading, connecting and no-Internet messages; MultiLanguage returns these
 * for CN.
 */
package unnamed;

public class ChineseText
{
  public String loading = "加载中...";
  public String connecting = "正在连接...";
  public String requireInternet = "需要连接互联网。";
}
