/*
 * Holds the parsed help index, nested as cars, then manufacturers, then models, then years. Gson
 * fills the fields marked @Expose from the matching JSON keys. Each year carries a text, a list of
 * image paths and a title read from the titleResourceID key. The toString methods return the name
 * or title, so anything that renders these objects by toString shows those labels.
 */
package com.galravo.pelrano.Protocol.Help;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.galravo.Protocol.ResponseBody;

public class OBDIIPortInfo implements ResponseBody {
	@Expose
	@SerializedName("status")
	protected int status = 1;
	@Expose
	@SerializedName("cars")
	private Cars cars = null;

	public Cars getCars() {
		return this.cars;
	}

	public class Cars {
		@Expose
		@SerializedName("manufacturers")
		private Cars.Manufacturer[] manufacturers;

		public Cars() {
		}

		public Cars.Manufacturer[] getManufacturers() {
			return this.manufacturers;
		}

		public class Model {
			@Expose
			@SerializedName("years")
			private Cars.Year[] years;
			@Expose
			@SerializedName("name")
			private String name;

			public Model() {
			}

			public Cars.Year[] getYears() {
				return this.years;
			}

			public String getName() {
				return this.name;
			}

			@Override
			public String toString() {
				return this.name;
			}
		}

		public class Manufacturer {
			@Expose
			@SerializedName("models")
			private Cars.Model[] models;
			@Expose
			@SerializedName("name")
			private String name;
			@Expose
			@SerializedName("logo")
			private String logo;

			public Manufacturer() {
			}

			public Cars.Model[] getModels() {
				return this.models;
			}

			public String getName() {
				return this.name;
			}

			@Override
			public String toString() {
				return this.name;
			}
		}

		public class Year {
			@Expose
			@SerializedName("text")
			private String text;
			@Expose
			@SerializedName("images")
			private String[] images;
			/**
			 * The JSON key is titleResourceID, but the value is kept as a plain string and
			 * returned by getTitle and toString.
			 */
			@Expose
			@SerializedName("titleResourceID")
			private String title;

			public Year() {
			}

			public String[] getImages() {
				return this.images;
			}

			public String getText() {
				// A missing text comes back as an empty string, unlike the title and images, which
				// can be null.
				return this.text == null ? "" : this.text;
			}

			public String getTitle() {
				return this.title;
			}

			@Override
			public String toString() {
				return this.title;
			}
		}
	}
}
