/*
 * Vietnamese forms of the three messages; MultiLanguage returns these for VI, the default language
 * in ZME_Config.
 */
package unnamed;

public class VietnameseText
{
  public String loading = "Đang tải...";
  public String connecting = "Đang kết nối...";
  public String requireInternet = "Vui lòng kết nối Internet để tiếp tục.";
}
