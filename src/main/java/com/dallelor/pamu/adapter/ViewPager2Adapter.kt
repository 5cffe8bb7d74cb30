/*
 * Feeds ViewPager2 pages from slideList, loading each slide's imgUrl into the page image with
 * Glide. Each holder squares its image after layout and, on a click, picks a slide by a fixed
 * mapping from the page position and opens that slide's linkUrl through an ACTION_VIEW intent.
 */
package com.dallelor.pamu.adapter

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.dallelor.pamu.R
import com.dallelor.pamu.bean.SlideUrlBean

class ViewPager2Adapter(private val context: Context,private val slideList: List<SlideUrlBean>) : RecyclerView.Adapter<ViewPager2Adapter.MyVh>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyVh {
        val view = LayoutInflater.from(context).inflate(R.layout.slideshow_item, parent, false)
        return MyVh(view, context, slideList)
    }

    override fun onBindViewHolder(holder: MyVh, position: Int) {
        try {
            // DiskCacheStrategy.NONE keeps no disk copy, so an image not held in memory is fetched
            // again.
            Glide.with(context).load(slideList[position].imgUrl)
                .apply(RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE)).into(holder.imageView)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun getItemCount(): Int {
        return slideList.size
    }

    class MyVh(itemView: View,private val context: Context,private val slideList: List<SlideUrlBean>) : RecyclerView.ViewHolder(itemView) {
        val imageView: ImageView = itemView.findViewById(R.id.slideshow)

        init {
            // Posted so it runs after layout, when width and height are known; a 1080 by 900 image
            // becomes 900 by 900.
            imageView.post {
                val length = imageView.width.coerceAtMost(imageView.height)

                val lp = imageView.layoutParams
                lp.width = length
                lp.height = length
                imageView.layoutParams = lp
            }

            itemView.setOnClickListener {
                // Maps the slide position to the index of the link to open
                val index: Int = when (adapterPosition) {
                    0 -> 2
                    1 -> 0
                    2 -> 1
                    3 -> 2
                    else -> 0
                }
                // A click on page 1 opens slideList[0].linkUrl, and pages 0 and 3 both open
                // slideList[2].
                knowProduct(index)
            }
        }

        private fun knowProduct(position: Int) {
            try {
                val urls = context.resources.getStringArray(R.array.address_url)
                val intent = Intent(Intent.ACTION_VIEW)
                // ACTION_VIEW with this URI lets the system choose an app to show it; if no app
                // handles it or the index is past the end of slideList, the exception is only
                // printed.
                val contentUrl = Uri.parse(slideList[position].linkUrl)
                intent.data = contentUrl
                context.startActivity(intent)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
