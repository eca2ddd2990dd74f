/*
 * English forms of the three user messages; the tests compare toast and alert text against
 * requireInternet.
 */
package unnamed;

public class EnglishText
{
  public String loading = "Loading...";
  public String connecting = "Connecting...";
  public String requireInternet = "An Internet connection is required.";
}
