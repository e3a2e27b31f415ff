/** MenuController's name for Device. */
public class Platform extends Device {
}
