/** ServerRequest's name for Device. */
public class StringTable extends Device {
}
