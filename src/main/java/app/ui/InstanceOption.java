/*
 * Pairs an int id with a display label given at construction; toString returns that label.
 */
package app.ui;

public class InstanceOption {

        public int id;
        public String label = new String();
        
        public InstanceOption(String name){
        	label = name;
        }
        
        public String toString() {
                return label;
        }
}
