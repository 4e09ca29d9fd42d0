package de.zalrono.ums.service.usg.usginterface.dto.ws1.profiles;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.TreeNode;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.fasterxml.jackson.databind.node.ValueNode;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class WS1ParameterPayloadDeserializer extends StdDeserializer<WS1ParameterPayload> {

  public WS1ParameterPayloadDeserializer() {
    super(WS1ParameterPayload.class);
  }

  @Override
  public WS1ParameterPayload deserialize(JsonParser p, DeserializationContext ctxt) throws IOException, JsonProcessingException {
    WS1ParameterPayload parameterPayload = new WS1ParameterPayload();

    // Reads the whole payload object as a tree and handles its fields in input order.
    TreeNode recursiveTreeNode = p.readValueAsTree();
    Iterator<String> fieldNames = recursiveTreeNode.fieldNames();
    while (fieldNames.hasNext()) {
      String fieldName = fieldNames.next();
      var subNode = recursiveTreeNode.get(fieldName); // arrays are here also only TreeNode and not an ArrayList

      // The three fixed keys must hold scalar values, or the ValueNode cast throws.
      switch (fieldName){
        case "PayloadType":
          parameterPayload.setPayloadType(((ValueNode)subNode).asText());
          break;
        case "PayloadName":
          parameterPayload.setPayloadName(((ValueNode)subNode).asText());
          break;
        case "FixInstanceId":
          parameterPayload.setInstanceId(((ValueNode)subNode).asInt());
          break;
        default:
          if(fieldName.endsWith("%")) { // keys ending with % hold instance parameters
            // directly use parameter structure if there is the correct one.
            TreeNode useableList;
            // An instance list can arrive as a JSON array or as a string holding JSON text. For
            // example, the string "[{\"User\":\"a\"}]" parses to one instance.
            if(subNode.isContainerNode() ){
              useableList = subNode;
            } else {
              // otherwise the structure is given as a string, so read the data out of the text.
              var objectMapper = new ObjectMapper();
              // Text that is not valid JSON makes readTree throw.
              useableList = objectMapper.readTree(((ValueNode) subNode).asText());
            }

            // values that do not parse to a container hold no instances
            if(useableList.isContainerNode()) {
              // Each element is one instance, and each of its fields must be a scalar.
              for (int c = 0; c < useableList.size(); c++) {
                Map<String, String> instanceParameters = new HashMap<>();
                subNode = useableList.get(c);
                var subFieldNames = subNode.fieldNames();
                while (subFieldNames.hasNext()) {
                  var subFieldName = subFieldNames.next();
                  instanceParameters.put(subFieldName, ((ValueNode)subNode.get(subFieldName)).asText());
                }
                // Instances are stored under the original key, trailing % included. So "Accounts%"
                // with two elements gives two maps under "Accounts%".
                parameterPayload.addInstance(fieldName, instanceParameters);
              }
            }
          } else {
            // any other field is a static parameter
            parameterPayload.addStaticParameter(fieldName, ((ValueNode)recursiveTreeNode.get(fieldName)).asText());
          }
          break;
      }
    }

    return parameterPayload;
  }
}
