// Stand-in for the host platform's ExportWriterFormat: the export layout of an entity or entry,
// as the JSON of MetadataService.getExportWriter describes it.
package kd.bos.service.metadata.export;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExportWriterFormat {
    public String name;
    public String displayName;
    public List<ExportWriterFormat> next = new ArrayList<>();
    public List<String> fields = new ArrayList<>();
    public Map<String, Object> properties = new HashMap<>();
    public Map<String, List<String>> flexColumn = new HashMap<>();
    public Map<String, List<String>> flexColumnDisplay = new HashMap<>();
    public Map<String, List<String>> flexColumnDesc = new HashMap<>();
}
